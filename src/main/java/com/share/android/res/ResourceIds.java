/*
 * Looks up Android resource ids by name and resource type through Resources.getIdentifier, with
 * one public wrapper per type that supplies the type string. The package name and Resources object
 * are taken from the first Context passed in and cached in static fields, so later calls reuse
 * them whatever context they pass.
 */
package com.share.android.res;

import android.content.Context;
import android.content.res.Resources;

/**
 * @brief 资源id
 *
 */
public final class ResourceIds
{
	/**
	 * Filled lazily on first use and never cleared, so every caller shares the same cached values.
	 */
	private static String cachedPackageName = null;
	private static Resources cachedResources = null;
	
	private static final String packageName( Context context )
	{
		if( cachedPackageName == null )
		{
			cachedPackageName = context.getPackageName();
		}
		
		return cachedPackageName;
	}
	
	private static final int getResourceId( Context context, String name, String defType )
	{
		if( cachedResources == null )
		{
			cachedResources = context.getResources();
		}
		
		// getIdentifier returns 0 when no resource of that name and type exists in the package, so
		// callers get 0 rather than an exception.
		return cachedResources.getIdentifier(name, defType, packageName( context ));
	}
	
	/**
	 * For example, the name "app_name" resolves to the id of the string resource app_name in the
	 * cached package.
	 */
	public static final int getStringId( Context context, String name )
	{
		return getResourceId( context, name, "string" );
	}
	
	public static final int getArrayId( Context context, String name )
	{
		return getResourceId( context, name, "array" );
	}
	
	public static final int getDrawableId( Context context, String name )
	{
		return getResourceId( context, name, "drawable" );
	}
	
	public static final int getIdId( Context context, String name )
	{
		return getResourceId( context, name, "id" );
	}
	
	public static final int getAnimId( Context context, String name )
	{
		return getResourceId( context, name, "anim" );
	}
	
	public static final int getLayoutId( Context context, String name )
	{
		return getResourceId( context, name, "layout" );
	}
	
	public static final int getMenuId( Context context, String name )
	{
		return getResourceId( context, name, "menu" );
	}
	
	public static final int getStyleId( Context context, String name )
	{
		return getResourceId( context, name, "style" );
	}
	
	public static final int getDimenId( Context context, String name )
	{
		return getResourceId( context, name, "dimen" );
	}
	
	public static final int getColorId( Context context, String name )
	{
		return getResourceId( context, name, "color" );
	}
}
