package in.cdot.wani.app.android;

import java.io.Serializable;

/** Fields of an X.509 certificate shown by CertificateViewer, in the order AppConfig reads them. */
public class CertificateInfo implements Serializable {

    private final String type;
    private final String version;
    private final String ownerEmail;
    private final String ownerCn;
    private final String ownerOu;
    private final String ownerOrg;
    private final String ownerLocation;
    private final String ownerState;
    private final String ownerCountry;
    private final String issuerEmail;
    private final String issuerCn;
    private final String issuerOu;
    private final String issuerOrg;
    private final String issuerLocation;
    private final String issuerState;
    private final String issuerCountry;
    private final String validFrom;
    private final String validTo;
    private final String serialNumber;
    private final String sigAlgorithm;

    public CertificateInfo(String type, String version, String ownerEmail, String ownerCn,
                           String ownerOu, String ownerOrg, String ownerLocation, String ownerState,
                           String ownerCountry, String issuerEmail, String issuerCn, String issuerOu,
                           String issuerOrg, String issuerLocation, String issuerState, String issuerCountry,
                           String validFrom, String validTo, String serialNumber, String sigAlgorithm) {
        this.type = type;
        this.version = version;
        this.ownerEmail = ownerEmail;
        this.ownerCn = ownerCn;
        this.ownerOu = ownerOu;
        this.ownerOrg = ownerOrg;
        this.ownerLocation = ownerLocation;
        this.ownerState = ownerState;
        this.ownerCountry = ownerCountry;
        this.issuerEmail = issuerEmail;
        this.issuerCn = issuerCn;
        this.issuerOu = issuerOu;
        this.issuerOrg = issuerOrg;
        this.issuerLocation = issuerLocation;
        this.issuerState = issuerState;
        this.issuerCountry = issuerCountry;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.serialNumber = serialNumber;
        this.sigAlgorithm = sigAlgorithm;
    }

    public String getType() { return type; }
    public String getVersion() { return version; }
    public String getOwnerEmail() { return ownerEmail; }
    public String getOwnerCn() { return ownerCn; }
    public String getOwnerOu() { return ownerOu; }
    public String getOwnerOrg() { return ownerOrg; }
    public String getOwnerLocation() { return ownerLocation; }
    public String getOwnerState() { return ownerState; }
    public String getOwnerCountry() { return ownerCountry; }
    public String getIssuerEmail() { return issuerEmail; }
    public String getIssuerCn() { return issuerCn; }
    public String getIssuerOu() { return issuerOu; }
    public String getIssuerOrg() { return issuerOrg; }
    public String getIssuerLocation() { return issuerLocation; }
    public String getIssuerState() { return issuerState; }
    public String getIssuerCountry() { return issuerCountry; }
    public String getValidFrom() { return validFrom; }
    public String getValidTo() { return validTo; }
    public String getSerialNumber() { return serialNumber; }
    public String getSigAlgorithm() { return sigAlgorithm; }
}
