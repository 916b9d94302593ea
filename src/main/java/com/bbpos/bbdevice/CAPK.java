package com.bbpos.bbdevice;

/** A certification authority public key of a card scheme, as the reader keeps it (hex strings). */
public class CAPK {
    public String location;
    public String rid;
    public String index;
    public String exponent;
    public String modulus;
    public String checksum;
    public String size;
}
