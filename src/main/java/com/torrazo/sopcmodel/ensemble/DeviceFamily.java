/*
 * Maps each device family constant to a display name and a feature set through a fixed table. Both
 * lookups scan the table in order and return the first match, so a constant or name with no row,
 * UNKNOWN among them, gives null.
 */
package com.torrazo.sopcmodel.ensemble;

import java.util.Collection;
import java.util.EnumSet;

import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;

/** The known device families, each with its display name and features. */
public class DeviceFamily implements IDeviceFamily {

	private final EDeviceFamily family;
	private final String displayName;
	private final Collection<EDeviceFeature> features;

	private DeviceFamily(EDeviceFamily family, String displayName, Collection<EDeviceFeature> features) {
		this.family = family;
		this.displayName = displayName;
		this.features = features;
	}

	/**
	 * The rows are built once when the class loads, and the same instances go to every caller.
	 */
	private static final DeviceFamily[] FAMILIES = {
			new DeviceFamily(EDeviceFamily.CYCLONE_II, "Cyclone II", EnumSet.noneOf(EDeviceFeature.class)),
			new DeviceFamily(EDeviceFamily.CYCLONE_III, "Cyclone III", EnumSet.of(EDeviceFeature.DSP_BLOCKS)),
			new DeviceFamily(EDeviceFamily.CYCLONE_IV_E, "Cyclone IV E", EnumSet.of(EDeviceFeature.DSP_BLOCKS)),
			new DeviceFamily(EDeviceFamily.STRATIX_II, "Stratix II", EnumSet.of(EDeviceFeature.DSP_BLOCKS)),
			new DeviceFamily(EDeviceFamily.STRATIX_III, "Stratix III", EnumSet.of(EDeviceFeature.DSP_BLOCKS, EDeviceFeature.MLAB_MEMORY)),
			new DeviceFamily(EDeviceFamily.STRATIX_IV, "Stratix IV",
					EnumSet.of(EDeviceFeature.DSP_BLOCKS, EDeviceFeature.MLAB_MEMORY, EDeviceFeature.TRANSCEIVERS)),
			new DeviceFamily(EDeviceFamily.ARRIA_II_GX, "Arria II GX", EnumSet.of(EDeviceFeature.DSP_BLOCKS, EDeviceFeature.TRANSCEIVERS)),
	};

	/** The family, or null for UNKNOWN. */
	public static IDeviceFamily getDeviceFamily(EDeviceFamily family) {
		for (DeviceFamily f : FAMILIES)
			if (f.family == family)
				return f;
		return null;
	}

	/** The family of a display name such as "Cyclone III" or a constant name, ignoring case; or null. */
	public static IDeviceFamily getDeviceFamily(String name) {
		if (name == null)
			return null;
		for (DeviceFamily f : FAMILIES)
			if (f.displayName.equalsIgnoreCase(name.trim()) || f.family.name().equalsIgnoreCase(name.trim()))
				return f;
		return null;
	}

	public EDeviceFamily getDeviceFamily() {
		return family;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Collection<EDeviceFeature> getFeatures() {
		// The set held in the table is returned itself, so every caller sees the same instance.
		return features;
	}
}
