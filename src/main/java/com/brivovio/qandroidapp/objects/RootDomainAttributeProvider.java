package com.brivovio.qandroidapp.objects;

/**
 * value provider which used attribute objects to get value from the root object
 *
 * @param <TRoot>
 * @param <TTarget>
 * @param <TAttr>
 */
public class RootDomainAttributeProvider<
        TRoot extends DomainAttributeContainer<TRoot>,
        TTarget, TAttr>
		implements DomainAttributeProvider<TRoot, TTarget, TAttr> {
	/**
	 * The attribute is read from the root object only; the target passed to get is ignored.
	 */
	private DomainAttributeDef<TRoot, TAttr> attribute;

	public RootDomainAttributeProvider(DomainAttributeDef<TRoot, TAttr> attribute) {
		this.attribute = attribute;
	}

	@Override
	@SuppressWarnings("unchecked")
	public TAttr get(TRoot root, TTarget target) {
		// The unchecked warning is suppressed on the call that reads the attribute from the root.
		return root.get(attribute);
	}
}
