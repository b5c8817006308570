package fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinQuantity;

import java.util.ArrayList;

import app.main.AppState;
import app.main.AppUtils;

/**
 * Lets the user pick how much of a pin's action they did: a value from the quantity's range (its
 * minValue to maxValue in steps of increment) and one of the pin's quantity units. OK hands both
 * to the ShareBuzzActivity that shows it.
 */
public class QuantityDialogFragment extends DialogFragment {

    /**
     * These are the unit picker's rows; a picker value is an index here.
     */
    private final ArrayList<PinQuantity> quantities = new ArrayList<>();
    /**
     * This is rebuilt by showValues; a value picker position is an index here.
     */
    private double[] values;
    private NumberPicker valuePicker;

    public static QuantityDialogFragment newInstance(Pin pin, double quantityValue, PinQuantity pinQuantity) {
        QuantityDialogFragment fragment = new QuantityDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("pin", pin);
        args.putDouble("quantityValue", quantityValue);
        args.putSerializable("pinQuantity", pinQuantity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Pin pin = (Pin) getArguments().getSerializable("pin");
        PinQuantity current = (PinQuantity) getArguments().getSerializable("pinQuantity");
        double quantityValue = getArguments().getDouble("quantityValue");

        // The list is a field, so it is cleared before refilling in case the dialog is created
        // again.
        quantities.clear();
        if (pin != null && pin.quantities != null) {
            // As in ShareBuzzActivity, a quantity without a unit cannot be shown or sent.
            for (PinQuantity quantity : pin.quantities) {
                if (quantity.unit != null) {
                    quantities.add(quantity);
                }
            }
        }
        if (quantities.isEmpty() && current != null && current.unit != null) {
            quantities.add(current);
        }
        // The current unit arrives as a copy, so it is found again by its id.
        int unitIndex = 0;
        String[] unitNames = new String[quantities.size()];
        for (int i = 0; i < quantities.size(); i++) {
            PinQuantity quantity = quantities.get(i);
            unitNames[i] = quantity.unit.getShortDisplayName(quantity.defaultValue);
            // With no id match, the first unit stays selected.
            if (current != null && quantity.id != null && quantity.id.equals(current.id)) {
                unitIndex = i;
            }
        }

        View view = View.inflate(getActivity(), R.layout.dialog_quantity, null);
        valuePicker = view.findViewById(R.id.quantity_value_picker);
        NumberPicker unitPicker = view.findViewById(R.id.quantity_unit_picker);
        // With no usable unit, both pickers stay unset and OK does nothing.
        if (!quantities.isEmpty()) {
            unitPicker.setMinValue(0);
            unitPicker.setMaxValue(quantities.size() - 1);
            unitPicker.setDisplayedValues(unitNames);
            unitPicker.setValue(unitIndex);
            PinQuantity quantity = quantities.get(unitIndex);
            // A value of 0 or less means none was chosen yet, so the unit's default is used.
            showValues(quantity, quantityValue > 0 ? quantityValue : quantity.defaultValue);
        }
        // Another unit has its own range, so its values start again at its default.
        unitPicker.setOnValueChangedListener((picker, oldValue, newValue) ->
                showValues(quantities.get(newValue), quantities.get(newValue).defaultValue));

        return new AlertDialog.Builder(getActivity())
                .setTitle(AppState.getString(R.string.la_quantity, getActivity()))
                .setView(view)
                .setPositiveButton(AppState.getString(R.string.ok, getActivity()), (dialog, which) -> onQuantityChosen(unitPicker.getValue()))
                .setNegativeButton(AppState.getString(R.string.cancel, getActivity()), null)
                .create();
    }

    /**
     * Fills the value picker with the quantity's range and selects the entry nearest to value.
     */
    private void showValues(PinQuantity quantity, double value) {
        // An increment of 0 or less falls back to steps of 1.
        double step = quantity.increment > 0 ? quantity.increment : 1;
        // For min 0, max 10 and step 2.5, this gives 5 entries: 0, 2.5, 5, 7.5 and 10. The 1e-9
        // keeps float error, such as 0.3/0.1 = 2.9999…, from dropping the last entry. If max is
        // below min, one entry remains.
        int count = Math.max(1, (int) Math.floor((quantity.maxValue - quantity.minValue) / step + 1e-9) + 1);
        values = new double[count];
        String[] labels = new String[count];
        int selected = 0;
        for (int i = 0; i < count; i++) {
            values[i] = quantity.minValue + i * step;
            labels[i] = AppUtils.formatNumber(values[i]);
            // The comparison is strict, so a tie keeps the lower entry.
            if (Math.abs(values[i] - value) < Math.abs(values[selected] - value)) {
                selected = i;
            }
        }
        // The old labels must go before the range shrinks, or the picker rejects the new range.
        valuePicker.setDisplayedValues(null);
        valuePicker.setMinValue(0);
        valuePicker.setMaxValue(count - 1);
        valuePicker.setDisplayedValues(labels);
        valuePicker.setValue(selected);
    }

    private void onQuantityChosen(int unitIndex) {
        if (quantities.isEmpty()) {
            return;
        }
        ShareBuzzActivity activity = (ShareBuzzActivity) getActivity();
        // The unit goes first, because setQuantityValue redraws the caption with it.
        activity.setPinQuantity(quantities.get(unitIndex));
        activity.setQuantityValue(values[valuePicker.getValue()]);
    }
}
