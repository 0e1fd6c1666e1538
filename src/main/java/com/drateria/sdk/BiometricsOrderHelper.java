/*
 * Sorts biometric components in place by where their UIDs appear in a static, process-wide list
 * that next appends to, so the order depends on every earlier next call. Components whose UID was
 * never registered go last.
 */
package com.drateria.sdk;

import com.drateria.sdk.model.domain.MetaBiometricComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts biometric components by the order in which their UIDs were registered
 */
public class BiometricsOrderHelper {
	public static final int NOT_FOUND_INDEX = 1000;
	private static final ArrayList<String> orderedUids = new ArrayList<String>();

	public static void next(String... uids) {
		if (uids != null) {
			for (String uid : uids) {
				orderedUids.add(uid);
			}
		}
	}

	public static final MetaBiometricComponent[] sortComponents(MetaBiometricComponent[] components) {
		Arrays.sort(components, new Comparator<MetaBiometricComponent>() {

			@Override
			public int compare(MetaBiometricComponent lhs, MetaBiometricComponent rhs) {
				return indexOf(lhs) - indexOf(rhs);
			}
		});
		return components;
	}

	/**
	 * Returns the first matching position, so a UID registered twice keeps its earliest slot. For
	 * example, with list [A,B] and components [X,B,A], the keys are 1000, 1 and 0, and the sort
	 * gives [A,B,X].
	 */
	private static int indexOf(MetaBiometricComponent metaBiometricComponent) {
		for (int i = 0; i < orderedUids.size(); ++i) {
			if (orderedUids.get(i).equals(metaBiometricComponent.getUID()))
				return i;
		}
		return NOT_FOUND_INDEX;
	}
}
