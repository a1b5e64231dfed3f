/*
 * Holds two literal resource ids and the id of a boolean resource from R.bool.
 */
package app.resources.ids;

import com.melletor.karttaselain.R;

public abstract class MiscIds
{
    public static final int miscIdFirst = 2131034118;

    public static final int miscIdSecond = 2131034120;

    public static final int divideTileSizeByDensity = R.bool.divide_tile_size_by_density;

}
