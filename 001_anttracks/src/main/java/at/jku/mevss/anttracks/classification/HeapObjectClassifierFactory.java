/*
 * Describes a classifier by name, description, example, type and icon, and produces new classifier
 * instances through a supplier on each create call. The prototype constructor copies this metadata
 * from an existing classifier and builds instances by reflectively calling the no-arg constructor
 * of that classifier's class.
 */
package at.jku.mevss.anttracks.classification;

import at.jku.mevss.anttracks.util.CollectionsUtil;
import at.jku.mevss.anttracks.util.ImagePack;

import java.util.function.Supplier;

public class HeapObjectClassifierFactory implements CollectionsUtil.Factory<HeapObjectClassifier<?>> {
	private final String name;
	private final Supplier<HeapObjectClassifier<?>> supplier;
	private final String desc;
	private final ClassifierType type;
	private final String example;
	/**
	 * Protected so subclasses can set it; the prototype constructor leaves it null.
	 */
	protected ImagePack icon;

	public HeapObjectClassifierFactory(String name, String desc, String example, ClassifierType type, ImagePack icon,
			Supplier<HeapObjectClassifier<?>> supplier) {
		this.name = name;
		this.desc = desc;
		this.type = type;
		this.supplier = supplier;
		this.example = example;
		this.icon = icon;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HeapObjectClassifierFactory(HeapObjectClassifier<?> oc) {
		// Each create returns a new object, never the prototype itself; if the no-arg constructor
		// is missing or inaccessible, the stack trace is printed and null is returned.
		this(oc.getName(), oc.getDesc(), oc.getExample(), oc.getType(), null, () -> {
			try {
				return (HeapObjectClassifier) oc.getClass().newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
		});
	}

	public String getName() {
		return this.name;
	}

	public String getDesc() {
		return this.desc;
	}

	@Override
	public HeapObjectClassifier<?> create() {
		return this.supplier.get();
	};

	public ClassifierType getType() {
		return this.type;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public String getExample() {
		return example;
	}

	public ImagePack getIcon() {
		return icon;
	}
}
