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

    public void setServiceId(byte[] serviceId) {
        this.serviceId = serviceId;
    }

    public byte[] getServiceQualifier() {
        return serviceQualifier;
    }

    public void setServiceQualifier(byte[] serviceQualifier) {
        this.serviceQualifier = serviceQualifier;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    public void setServiceData(byte[] serviceData) {
        this.serviceData = serviceData;
    }

    public byte[] getPRMissKey() {
        return PRMissKey;
    }

    public void setPRMissKey(byte[] PRMissKey) {
        this.PRMissKey = PRMissKey;
    }

    public RupayPRMAcqKeyLegacyEntity getPrmAcqKeyLegacyEntity() {
        return prmAcqKeyLegacyEntity;
    }

    public void setPrmAcqKeyLegacyEntity(RupayPRMAcqKeyLegacyEntity prmAcqKeyLegacyEntity) {
        this.prmAcqKeyLegacyEntity = prmAcqKeyLegacyEntity;
    }

    public List<RupayPRMAcqKeyNonLegacyEntity> getPrmAcqKeyNonLegacyEntities() {
        return prmAcqKeyNonLegacyEntities;
    }

    public void setPrmAcqKeyNonLegacyEntities(List<RupayPRMAcqKeyNonLegacyEntity> prmAcqKeyNonLegacyEntities) {
        this.prmAcqKeyNonLegacyEntities = prmAcqKeyNonLegacyEntities;
    }
}
