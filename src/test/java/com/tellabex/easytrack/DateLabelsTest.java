package com.tellabex.easytrack;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateLabelsTest {

	@Test
	public void labelsLunarDatesFestivalsAndSolarTermsAndFallsBack() {
		DateLabels labels = new DateLabels();
		assertEquals("丙午", labels.getYearLabel(2026));
		assertEquals("马", labels.getYearDetail(2026));
		// 16 December 2026 is the 8th day of the eleventh lunar month, which began on the 9th.
		assertEquals(" (初八)", labels.getDateLabel(2026, 12, 16));
		assertEquals(" (冬月)", labels.getDateLabel(2026, 12, 9));
		assertEquals("", labels.getLabel(2026, 12, 16));
		// The Mid-Autumn Festival of 2025 and the winter solstice.
		assertEquals("中秋节", labels.getDateLabel(2025, 10, 6));
		assertEquals("冬至", labels.getLabel(2025, 12, 21));
		// A date the calendar cannot convert has no label.
		assertEquals("", labels.getDateLabel(0, 1, 1));
		assertEquals("", labels.getYearLabel(0));
	}
}
