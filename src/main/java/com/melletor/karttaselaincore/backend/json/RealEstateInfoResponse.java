/*
 * Holds a real estate's id, area and extent strings, and turns them into a localized area text and
 * a map bounding box.
 */
package com.melletor.karttaselaincore.backend.json;

import android.content.Context;

import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;

import app.resources.ids.StringIds;

public class RealEstateInfoResponse
{
    public String real_estate_id;
    public String area;
    public String[] extent;
    
    public String getAreaString(Context context, boolean hectaresFormat)
    {
        // A null area string formats as zero; a non-numeric one makes parseDouble throw
        // NumberFormatException.
        double area = 0.0;
        
        if (this.area != null)
        {
            area = Double.parseDouble(this.area);
        }
        
        // Values of 10 or more use the hectare strings. Smaller ones are multiplied by 10000 for
        // the square-metre strings, so "2.5" formats as 25000.
        if (area >= 10.0)
        {
            return hectaresFormat ?
                String.format(context.getString(StringIds.areaHectaresAlternative), area) :
                String.format(context.getString(StringIds.areaHectares), area);
        }
        else
        {
            area *= 10000;
            return hectaresFormat ?
                String.format(context.getString(StringIds.areaSquareMetersAlternative), area) :
                String.format(context.getString(StringIds.areaSquareMeters), area);
        }
    }
    
    public BoundingBox getBoundingBox()
    {
        // Needs exactly four extent entries, else returns null. The entries are passed to
        // BoundingBox in index order 3, 1, 2, 0.
        if (extent != null && extent.length == 4)
        {
            return new BoundingBox(Double.parseDouble(extent[3]), Double.parseDouble(extent[1]),
                Double.parseDouble(extent[2]), Double.parseDouble(extent[0]));
        }
        else
        {
            return null;
        }
    }
}
