package app.dialog;

/**
 * Marker type so money units can be registered and looked up by quantity class.
 */
public interface MoneyType extends javax.measure.Quantity<MoneyType> {

}
