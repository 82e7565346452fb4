/*
 * Holds a Context; the page fragments store their view controllers typed as this class.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.content.Context;

public class ContextHolder
{
    protected Context context;
}
