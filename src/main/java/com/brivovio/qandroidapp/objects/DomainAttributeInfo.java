/*
 * Validates one attribute of a target object and answers whether that attribute is required,
 * optional or not applicable for a given root and target. Applicability comes from a list of
 * rules, each tagged with the kind of applicability it decides. Validation reads the value from
 * the target and appends at most one failure, carrying the attribute's name resource id, to the
 * caller's result list.
 */
package com.brivovio.qandroidapp.objects;

import com.android.internal.util.Predicate;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.Iterator;
import java.util.List;

/**
 * Describes the validations and applicability rules of one attribute of a domain object.
 *
 * @param <TRoot>
 * @param <TTarget>
 */
public class DomainAttributeInfo<
        TRoot,
        TTarget extends DomainAttributeContainer<TTarget>,
        TAttribute>
        implements Validatable<TRoot, TTarget> {
    private final DomainAttributeDef<TTarget, TAttribute> attribute;
    private final List<Predicate<TAttribute>> validations;
    private final List<ApplicabilityRule<TRoot,TTarget>> applicabilityRules;

    public DomainAttributeInfo(
            DomainAttributeDef<TTarget, TAttribute> attribute,
            List<Predicate<TAttribute>> validations,
            List<ApplicabilityRule<TRoot, TTarget>> applicabilityRules) {

        this.attribute = attribute;
        this.validations = validations;
        this.applicabilityRules = applicabilityRules;
    }

    @Override
    public void validate(TRoot root, TTarget target, List<ValidationResult> results) {
        // An empty string counts as missing only for a required attribute; a non-required empty
        // string still goes through the validations below.
        final TAttribute value = target.get(attribute);

        // check to see if it is required but empty
        if (isRequired(root, target) && isNullOrEmptyString(value)) {
            results.add(ValidationResult.failure(attribute.nameResourceId));
        }
        // otherwise, if there is a value, run through the validations to see if any fail
        else if (value != null) {
            // Validations run in list order and stop at the first failure, so one bad value adds
            // only one result.
            for (Predicate<TAttribute> validation : validations) {
                if (!validation.apply(value)) {
                    results.add(ValidationResult.failure(attribute.nameResourceId));
                    break;
                }
            }
        }

    }

    private boolean isNullOrEmptyString(TAttribute value) {
        return value == null ||
                value instanceof String && Utils.isNullOrEmpty((String)value);
    }


    public boolean applies(AttributeApplicability applicability, TRoot root, TTarget target) {
        // Only the first rule tagged with the requested applicability is consulted; later rules
        // with the same tag are ignored, and no matching rule means false.
        for (ApplicabilityRule<TRoot, TTarget> rule : applicabilityRules) {
            if (rule.applicability == applicability) {
                return rule.applies(applicability, root, target);
            }
        }

        return false;
    }

    public boolean isApplicable(TRoot root, TTarget target) {
        return isRequired(root, target) || isOptional(root, target);
    }

    private boolean isOptional(TRoot root, TTarget target) {
        return applies(AttributeApplicability.optional, root, target);

    }

    private boolean isRequired(TRoot root, TTarget target) {
        return applies(AttributeApplicability.required, root, target);

    }
}
