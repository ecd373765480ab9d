package in.cdot.wani.app.android;

/** A data plan offered on SelectPlan: data allowance, validity, price and plan code. */
public class Plan {
    private final String data;
    private final String validity;
    private final String price;
    private final String code;

    public Plan(String data, String validity, String price, String code) {
        this.data = data;
        this.validity = validity;
        this.price = price;
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public String getValidity() {
        return validity;
    }

    public String getPrice() {
        return price;
    }

    public String getCode() {
        return code;
    }
}
