package com.eltenix.globallib.contentprovider;

/** The global data provider: key/value rows shared between the service app and its clients. */
public class ContentData {
	public static final String AUTHORITY = "com.eltenix.globallib.contentprovider";
	public static final String TAB_CUSTOME_DATA = "custome_data";
	public static final String KEY = "data_key";
	public static final String VALUE = "data_value";
}
