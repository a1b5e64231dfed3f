/*
 * A span that changes neither drawing nor measurement, shared through one companion instance.
 */
package com.tokenautocomplete

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class DummySpan private constructor() : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
    }

    override fun updateMeasureState(textPaint: TextPaint) {
    }

    companion object {
        val INSTANCE = DummySpan()
    }
}
