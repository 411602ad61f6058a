package net.cp.locator;

import java.util.StringTokenizer;

/**
 * A version number in the form major.minor.micro, such as the schema's "1.0.0".
 */
class Version implements Comparable {
    
    protected final int major;
    protected final int minor;
    protected final int micro;
    
    public Version(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }
    
    /**
     * Parses "major.minor.micro"; a part that is missing or not a number throws a runtime
     * exception.
     */
    public Version(String version) {
        StringTokenizer st = new StringTokenizer(version.trim(), ".");
        this.major = Integer.parseInt(st.nextToken());
        this.minor = Integer.parseInt(st.nextToken());
        this.micro = Integer.parseInt(st.nextToken());
    }
    
    /**
     * Compares the parts in order, major first.
     */
    public int compareTo(Object o) {
        Version v = (Version) o;
        if (major != v.major) return Integer.compare(major, v.major);
        if (minor != v.minor) return Integer.compare(minor, v.minor);
        return Integer.compare(micro, v.micro);
    }
    
    public String toString() {
        return major + "." + minor + "." + micro;
    }
}
