package com.torrazo.sopcmodel.beanelement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotations read by BeanElementClass on the classes of bean elements. */
public class BeanElementAnnotation {

	/** The name of the element class made of the annotated Java class. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Name {
		String value();
	}

	/** On a getter or setter: the bean property is not a parameter of the element. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface NotAParameter {
	}
}
