// Stand-in for the BBPOS audio-jack reader SDK's CAPK type: a CA public key as hex strings.
package com.bbpos.bb03z;

public class AudioCapk {
    public String location;
    public String rid;
    public String index;
    public String exponent;
    public String modulus;
    public String checksum;
    public String size;
}
