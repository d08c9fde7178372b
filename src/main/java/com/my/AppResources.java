/*
 * Looks up Android resource ids by type and name through a shared static context, and turns an
 * array resource into the list of resource ids its entries point to.
 */
package com.my;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class AppResources {
    /**
     * Must be set before any lookup; while it is null, getId returns 0.
     */
    public static Context context;

    /**
     * Returns 0 when no resource of that name and type exists in the context's package.
     */
    public static int getId(String strClass, String strResourceName)
    {
        if(AppResources.context == null) return 0;
        return AppResources.context.getResources().getIdentifier(strResourceName, strClass, AppResources.context.getPackageName());
    }

    public static int[] getIds(String strClass, String strResourceName)
    {
        int resId = getId(strClass, strResourceName);
        TypedArray ta = AppResources.context.getResources().obtainTypedArray(resId);
        List<Integer> res = new ArrayList<Integer>();
        for (int i = 0; i < ta.length(); i++) {
            TypedValue value = new TypedValue();
            // Entries whose value cannot be read are skipped, so the result can be shorter than
            // the array resource.
            if ( ta.getValue( i, value ) ) {
                res.add(Integer.valueOf(value.resourceId));
            }
        }
        // The typed array is recycled once all entries have been copied into the list.
        ta.recycle();

        int[] ids = new int[res.size()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = res.get(i).intValue();
        }
        return ids;
    }
}
