package software.amazon.awssdk.core.util;

/**
 * Maintains SDK version information.
 */
public final class VersionInfo {
    
    /**
     * The version number for this build of the SDK
     */
    public static final String SDK_VERSION = "2.20.109";
    
    
}
