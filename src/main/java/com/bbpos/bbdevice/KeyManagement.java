package com.bbpos.bbdevice;

import java.util.Hashtable;

/** Key management on the reader: a listener that takes the results of key exchange, master key injection and the integrity check. */
public class KeyManagement {
    public interface KeyManagementListener {
        void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnIntegrityCheckResult(boolean isSuccess);
    }
}
