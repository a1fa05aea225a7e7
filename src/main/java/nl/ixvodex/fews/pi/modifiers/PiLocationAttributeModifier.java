/*
 * Carries one attribute value for one location, given as text, number or boolean depending on
 * which constructor is used.
 */
package nl.ixvodex.fews.pi.modifiers;

public class PiLocationAttributeModifier {

    private String locationId;
    private String attributeId;
    /**
     * Each constructor fills only one of text, number and value, and the other two keep these
     * defaults. An instance built with 2.5 reports getText() null and isValue() false. One built
     * with true reports null text and NaN number.
     */
    private String text = null;
    private double number = Double.NaN;
    private boolean value = false;

    public PiLocationAttributeModifier(String locationId, String attributeId, String text) {
        this.locationId = locationId;
        this.attributeId = attributeId;
        this.text = text;
    }

    public PiLocationAttributeModifier(String locationId, String attributeId, double number) {
        this.locationId = locationId;
        this.attributeId = attributeId;
        this.number = number;
    }

    public PiLocationAttributeModifier(String locationId, String attributeId, boolean value) {
        this.locationId = locationId;
        this.attributeId = attributeId;
        this.value = value;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getAttributeId() {
        return attributeId;
    }

    public String getText() {
        return text;
    }

    public double getNumber() {
        return number;
    }

    public boolean isValue() {
        return value;
    }
}
