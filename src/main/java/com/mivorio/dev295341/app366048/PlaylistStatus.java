package com.mivorio.dev295341.app366048;

/**
 * State of a playlist manager's work, stored by name.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
