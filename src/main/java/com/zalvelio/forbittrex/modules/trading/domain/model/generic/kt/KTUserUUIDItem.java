package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt;

/**
 * The exchange's user id behind an API key, with the hash of the key (or the id of the stored
 * key set) it was read for.
 */
public class KTUserUUIDItem {
    private String uuid = "";
    private String keyHash = "";
    private int credentialsId;

    public KTUserUUIDItem() {
    }

    public KTUserUUIDItem(String uuid, String keyHash) {
        this.uuid = uuid;
        this.keyHash = keyHash;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean hasUuid() {
        return uuid != null && !uuid.isEmpty();
    }

    public void setCredentialsId(int credentialsId) {
        this.credentialsId = credentialsId;
    }
}
