/*
 * Wraps a TimeSeriesContentHandler and forwards every call to it unchanged, except the two header
 * setters. When locked, those pass the stored locked header instead of their argument, so the
 * times, values, coverages and rating curves that follow are filed under that header. Locking
 * requires a header to be stored first. Unlocking restores plain forwarding without clearing the
 * stored header, so a later lock reuses it.
 */
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Passes everything on to another handler. While the header is locked, every header set through
 * it is replaced by the locked header, so a parser that sets its own (empty) header still fills
 * the series of the locked one. Subclasses override what they want to change.
 */
public class LockableContentHandler implements TimeSeriesContentHandler {
	/**
	 * The delegate that receives every call; set once at construction and checked for null there.
	 */
	private final TimeSeriesContentHandler contentHandler;
	/**
	 * Held by reference; replacing it while locked takes effect on the next header call.
	 */
	private TimeSeriesHeader lockedHeader = null;
	private boolean headerLocked = false;

	public LockableContentHandler(final TimeSeriesContentHandler contentHandler) {
		if (contentHandler == null) throw new IllegalArgumentException("contentHandler == null");
		this.contentHandler = contentHandler;
	}

	/**
	 * The caller may change the header afterwards; the changed header is used from then on.
	 */
	public void setLockedHeader(final TimeSeriesHeader lockedHeader) {
		this.lockedHeader = lockedHeader;
	}

	public void setHeaderLocked(final boolean headerLocked) {
		// Locking without a stored header would forward null in place of each parser header, so it
		// is refused; unlocking is always allowed.
		if (headerLocked && lockedHeader == null) throw new IllegalStateException("lockedHeader == null");
		this.headerLocked = headerLocked;
	}

	@Override
	public void setTimeSeriesHeader(final TimeSeriesHeader header) {
		// While locked, the argument is dropped even when non-null: a parser setting header H
		// gives the delegate the locked header instead.
		contentHandler.setTimeSeriesHeader(headerLocked ? lockedHeader : header);
	}

	@Override
	public void setNewTimeSeriesHeader(final TimeSeriesHeader header) {
		// The same substitution applies when the parser starts a new series, so each new series
		// also goes under the locked header.
		contentHandler.setNewTimeSeriesHeader(headerLocked ? lockedHeader : header);
	}

	@Override
	public TimeZone getDefaultTimeZone() {
		return contentHandler.getDefaultTimeZone();
	}

	@Override
	public GeoDatum getDefaultGeoDatum() {
		return contentHandler.getDefaultGeoDatum();
	}

	@Override
	public Geometry getOverrulingGeometry() {
		return contentHandler.getOverrulingGeometry();
	}

	@Override
	public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
		// Asked of the delegate, so rejection is judged against the header the delegate last
		// received, which is the locked one while locked.
		return contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected();
	}

	@Override
	public void setTime(final long time) {
		contentHandler.setTime(time);
	}

	@Override
	public void addMissingValue(final float missingValue) {
		contentHandler.addMissingValue(missingValue);
	}

	@Override
	public void setValueResolution(final float valueResolution) {
		contentHandler.setValueResolution(valueResolution);
	}

	@Override
	public void setGeometry(final Geometry geometry) {
		contentHandler.setGeometry(geometry);
	}

	@Override
	public void setCoverageValues(final float[] values) {
		contentHandler.setCoverageValues(values);
	}

	@Override
	public void setComment(final String comment) {
		contentHandler.setComment(comment);
	}

	@Override
	public void setRatingCurveInterpolationMethod(final RatingCurveInterpolationMethod interpolationMethod) {
		contentHandler.setRatingCurveInterpolationMethod(interpolationMethod);
	}

	@Override
	public void setRatingCurveMinStageValue(final float minStage) {
		contentHandler.setRatingCurveMinStageValue(minStage);
	}

	@Override
	public void setRatingCurveMaxStageValue(final float maxStage) {
		contentHandler.setRatingCurveMaxStageValue(maxStage);
	}

	@Override
	public void setRatingCurveStageValues(final float[] stages) {
		contentHandler.setRatingCurveStageValues(stages);
	}

	@Override
	public void setRatingCurveDischargeValues(final float[] discharges) {
		contentHandler.setRatingCurveDischargeValues(discharges);
	}

	@Override
	public void setRatingCurveLogScaleStraightLineStageOffsets(final float[] offsets) {
		contentHandler.setRatingCurveLogScaleStraightLineStageOffsets(offsets);
	}

	@Override
	public void setRatingCurveFlags(final int[] flags) {
		contentHandler.setRatingCurveFlags(flags);
	}

	@Override
	public void applyCurrentFields() {
		// Forwarded as is; the delegate applies the current fields under whichever header it was
		// last given.
		contentHandler.applyCurrentFields();
	}
}
