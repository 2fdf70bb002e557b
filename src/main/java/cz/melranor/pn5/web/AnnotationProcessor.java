package cz.melranor.pn5.web;

import com.codeborne.selenide.SelenideDriver;

/**
 * Annotation processor is used for generic handling of annotations.
 * 
 *
 * @param <A> the generic type
 * @param <B> the generic type
 */
@FunctionalInterface
public interface AnnotationProcessor<A, B> {

	/**
	 * accepts driver, annotation and annotated item.
	 *
	 * @param selenide  the selenide
	 * @param annotation the annotation
	 * @param annotated  the annotated
	 */
	void accept(SelenideDriver selenide, A annotation, B annotated);
	
}
