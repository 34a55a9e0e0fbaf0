/*
 * Reads board and SoC temperatures from the thermal service through reflection, behind a single
 * shared instance. getBoardAndSocTemperatures asks getCurrentTemperatures for the current
 * readings. That method gets the service interface by wrapping the "thermalservice" binder with
 * IThermalService.Stub.asInterface. Each reading is matched by name, and its value is scaled by
 * 1000 to an int.
 */
package app.brimetor;

import android.os.IBinder;

import java.lang.reflect.Method;

public class ThermalHelper {

    private static ThermalHelper instance = new ThermalHelper();
    private Object cachedThermalService = null;

    private Object[] getCurrentTemperatures() {
        Object thermalService = getThermalService();
        if (thermalService != null) {
            try {
                // The method is looked up on the runtime class of the interface object returned by
                // asInterface.
                Method method = thermalService.getClass().getMethod("getCurrentTemperatures");
                if (method == null) {
                    return null;
                }
                return (Object[]) method.invoke(thermalService);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    public static ThermalHelper getInstance() {
        return instance;
    }

    private Object getThermalService() {
        if (cachedThermalService != null) {

            return cachedThermalService;
        }

        try {
            // The binder comes from ServiceManagerHelper, which yields null when the lookup fails.
            IBinder thermalBinder = ServiceManagerHelper.getService("thermalservice");
            Class thermalServiceStub = Reflection.forName("android.os.IThermalService$Stub");

            Method method = Reflection.getMethod(thermalServiceStub, "asInterface", IBinder.class);
            if (method == null) {
                return null;
            }
            // asInterface is static, so the class passed as the receiver is ignored.
            return method.invoke(thermalServiceStub, thermalBinder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int[] getBoardAndSocTemperatures() {
        try {
            Class temperatureClass = Reflection.forName("android.os.Temperature");

            Object[] temperatures = getCurrentTemperatures();

            // Slot 0 holds the board value and slot 1 the SoC value. A slot stays 0 when no
            // reading name matches it.
            int[] boardAndSoc = new int[2];
            if (temperatures != null) {
                Method getName = temperatureClass.getMethod("getName");
                Method getValue = temperatureClass.getMethod("getValue");

                int size = temperatures.length;
                for (int i = 0; i < size; i++) {

                    String name = (String) getName.invoke(temperatures[i]);

                    // Names are matched by substring. A later match overwrites an earlier one, and
                    // a name containing both words fills both slots.
                    if (name.contains("board")) {
                        // The float value is multiplied by 1000 and truncated, so 36.5 becomes
                        // 36500.
                        boardAndSoc[0] = (int) ((float) getValue.invoke(temperatures[i]) * 1000);
                    }
                    if (name.contains("soc")) {
                        boardAndSoc[1] = (int) ((float) getValue.invoke(temperatures[i]) * 1000);
                    }
                }
                return boardAndSoc;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when there are no readings or any reflective step throws.
        return null;
    }

}
