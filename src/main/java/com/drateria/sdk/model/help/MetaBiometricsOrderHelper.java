/*
 * Keeps one shared static list of UIDs in registration order and sorts components in place by
 * where their UID first appears in it. Components whose UID was never registered all share index
 * 1000 and sort together at that rank.
 */
package com.drateria.sdk.model.help;

import com.drateria.sdk.model.domain.MetaBiometricComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Order helper class to order meta-biometric components by the position of their UID in the registered order.
 */
public class MetaBiometricsOrderHelper {

    public static final int NOT_FOUND_INDEX = 1000;
    private static final ArrayList<String> BIOMETRICS_ORDER = new ArrayList<>();

    /**
     * Appends in call order without removing duplicates; a repeated UID keeps its first position
     * because the lookup stops at the first match. A null varargs array is ignored.
     */
    public static void next(String... uids) {
        if (uids != null) {
            for (String uid: uids) {
                BIOMETRICS_ORDER.add(uid);
            }
        }
    }

    public static final MetaBiometricComponent[] sortComponents(MetaBiometricComponent[] components) {
        Arrays.sort(components, new Comparator<MetaBiometricComponent>() {
            @Override
            public int compare(MetaBiometricComponent component, MetaBiometricComponent t1) {
                // Difference of two list positions; e.g. indices 2 and 0 give 2, which places the
                // second argument first.
                return getComponentIndex(component) - getComponentIndex(t1);
            }
        });
        return components;
    }

    private static int getComponentIndex(MetaBiometricComponent component) {
        for (int i = 0; i < BIOMETRICS_ORDER.size(); i++) {
            if (BIOMETRICS_ORDER.get(i).equals(component.getUID())) {
                return i;
            }
        }

        return NOT_FOUND_INDEX;
    }

}
