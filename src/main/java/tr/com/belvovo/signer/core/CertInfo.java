/*
 * Holds one card's slot, device and certificate details, each set through its own setter;
 * serialNumber is the only field that also has a getter.
 */
package tr.com.belvovo.signer.core;

import java.util.Date;

/**
 * One inserted card and its signature certificate, as SmartCard.GetCertificates fills it.
 */
public class CertInfo {

    /**
     * The only field Java callers can read back, so code telling entries apart by certificate has
     * to use it.
     */
    private String serialNumber;
    private long slotId;
    private String cardType;
    private String device;
    private String taxNumber;
    private String companyName;
    private String issuer;
    /**
     * Start and end of validity as java.util.Date values; Gson writes Date through its default
     * date format when it serialises them.
     */
    private Date startDate;
    private Date endDate;
    private String signatureAlgorithm;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSlotId(long slotId) {
        this.slotId = slotId;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
