/*
 * Stores a numerator and denominator as an element and converts them to and from JSON. In
 * populate(), the base class reads the shared fields and JSONUtilities builds a temporary
 * RatioElement from the same JSON text. Its two integers are copied over, and the method returns
 * whatever populate(result) reports for that parsed element. Parse failures and non-JSON input are
 * logged and yield false.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSONUtilities;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class RatioElement extends Element.Default {

	public final static String NAME		= RatioElement.class.getName();
	public final static Logger LOGGER	= Logger.getLogger(NAME);
	
	/**
	 * Both default to 0 when the no-argument constructor is used.
	 */
	private int _numerator,_denominator;
	
	public RatioElement() {}
	public RatioElement(final int $numerator, final int $denominator) {
		_numerator 		= $numerator;
		_denominator	= $denominator;
	}

	@Override
	public boolean populate(final StringMimeType $stringVO) {
		if ($stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {
			super.populate($stringVO);
			try {
				final RatioElement result = RatioElement.class.cast(JSONUtilities.parse($stringVO.getContent(), RatioElement.class));
				setNumerator(result.getNumerator());
				setDenominator(result.getDenominator());
				return populate(result);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "failed on '" + $stringVO.getContent() + "'", ex);
			}
		} else {
			LOGGER.log(Level.SEVERE, "Unsupported format ''{0}''", $stringVO.getType());
		}
		return false;
	}

	@Override
	public StringMimeType to(final String $id) {
		return new StringMimeType.Builder()
				.set("@class", NAME)
				.set("id", getID())
				.set("name", getName())
				.set("tags", getTags())
				.set("numerator", getNumerator())
				.set("denominator", getDenominator())
				.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	public void setDenominator(final int $denominator) { _denominator = $denominator; }
	public void setNumerator(final int $numerator) { _numerator = $numerator; }
	public int getDenominator() { return _denominator; }
	public int getNumerator() { return _numerator; }

	@Override
	public Element.TYPE getType() {
		return Element.TYPE.RATIO;
	}
}
