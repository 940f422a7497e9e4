package com.velronia.fileops;

/** The places InstallLocator looks in, in order (the constants its callers name). */
public enum InstallLocation {
	ROOT, PRIMARY, SECONDARY, TERTIARY, QUATERNARY, QUINARY
}
