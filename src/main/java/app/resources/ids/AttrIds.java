/*
 * Holds two animation resource ids copied from R.anim as constants.
 */
package app.resources.ids;

import com.melletor.karttaselain.R;

public abstract class AttrIds
{
    public static final int attrIdFirst = R.anim.message_in;

    public static final int attrIdSecond = R.anim.message_out;

}
