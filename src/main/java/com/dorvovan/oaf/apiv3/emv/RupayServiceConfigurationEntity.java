/*
 * A getter-only holder passed to setRupayServiceConfiguration. Having no setters, a new instance
 * has every field null. Acquirer keys come in two forms: one legacy entity with permanent and
 * temporary check values, and a list of non-legacy entities, each carrying its own key index.
 */
package com.dorvovan.oaf.apiv3.emv;

import java.util.List;

/**
 * A RuPay service: identifier, qualifier, data, issuer PRM key and the acquirer keys.
 */
public class RupayServiceConfigurationEntity {
    private byte[] serviceId;
    private byte[] serviceQualifier;
    private byte[] serviceData;
    private byte[] PRMissKey;
    private RupayPRMAcqKeyLegacyEntity prmAcqKeyLegacyEntity;
    private List<RupayPRMAcqKeyNonLegacyEntity> prmAcqKeyNonLegacyEntities;

    public byte[] getServiceId() {
        return serviceId;
    }

    public byte[] getServiceQualifier() {
        return serviceQualifier;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    public byte[] getPRMissKey() {
        return PRMissKey;
    }

    public RupayPRMAcqKeyLegacyEntity getPrmAcqKeyLegacyEntity() {
        return prmAcqKeyLegacyEntity;
    }

    public List<RupayPRMAcqKeyNonLegacyEntity> getPrmAcqKeyNonLegacyEntities() {
        return prmAcqKeyNonLegacyEntities;
    }
}
