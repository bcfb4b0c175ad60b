package com.selbenix.pocketdisk.model;

/**
 * Status-only reply, read as DeleteResult reads it.
 */
public class UnBindRing extends DeleteResult {
	private static final long serialVersionUID = 1L;
}
