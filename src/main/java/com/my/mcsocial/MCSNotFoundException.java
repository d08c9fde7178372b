/*
 * Not-found error for a named resource and id, with code -1 and a message built from both, which
 * stay available through the accessors.
 */
package com.my.mcsocial;

public class MCSNotFoundException extends MCSocialException {
	
	public static final String RESOURCE_USER = "user";

	private String mResource;
	private String mId;
	
	MCSNotFoundException(String resourceName, String id) {
		super(-1, String.format("'%s' with id='%s' not found", resourceName, id));
		mResource = resourceName;
		mId = id;
	}

	public String resourceId() {
		return mId;
	}

	public String resourceName() {
		return mResource;
	}
}
