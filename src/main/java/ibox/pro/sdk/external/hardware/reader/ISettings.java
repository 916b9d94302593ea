package ibox.pro.sdk.external.hardware.reader;

/**
 * The settings of a reader that is reached over the network, such as the TTK terminal's.
 */
public interface ISettings {
}
