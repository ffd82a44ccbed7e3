/*
 * Value key made of provider type and placement id; equals and hashCode use only these two, so it
 * works as a map key for ad instances. hashCode XORs the hash of the type's decimal string with
 * the id's hash, e.g. type 1 and id "a" give 49 ^ 97 = 80. A null id makes hashCode and equals
 * throw, since both call methods on it.
 */
package me.elrania.baseadlibrary.ad.config;

public final class AdInstanceConfigKey {
    private int adProviderType;
    private String adPlacementId = "";

    @Override
    public final String toString() {
        return "AdInstanceConfigKeyData{adProviderType=" + this.adProviderType + ", adPlacementId=" + this.adPlacementId + '}';
    }

    @Override
    public final int hashCode() {
        return String.valueOf(this.adProviderType).hashCode() ^ this.adPlacementId.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AdInstanceConfigKey)) {
            return false;
        }
        AdInstanceConfigKey adInstanceConfigKeyData = (AdInstanceConfigKey) obj;
        if (this.adProviderType != adInstanceConfigKeyData.adProviderType || !this.adPlacementId.equals(adInstanceConfigKeyData.adPlacementId)) {
            return false;
        }
        return true;
    }

    public AdInstanceConfigKey(int adProviderType, String adPlacementId) {
        this.adProviderType = adProviderType;
        this.adPlacementId = adPlacementId;
    }
}
