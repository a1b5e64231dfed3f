// Stand-in for firebase-jobdispatcher's Job (the library is not served): the service class, tag,
// trigger and extras of a scheduled job.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {

    final Class<? extends JobService> service;
    final String tag;
    final boolean replaceCurrent;
    final Trigger trigger;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        replaceCurrent = builder.replaceCurrent;
        trigger = builder.trigger;
        extras = builder.extras != null ? builder.extras : new Bundle();
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private Bundle extras;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        /**
         * Constraints are ignored, unlike the library, which waits until they are met.
         */
        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Unlike the library, a missing service or tag is not rejected here.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
