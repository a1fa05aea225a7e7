package nl.ixvodex.util.timeseries;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads back a time step written by TimeStep.marshal; one per TimeStepType.
 */
public interface TimeStepUnmarshaller {

	/**
	 * It must read exactly what marshal of its type wrote, starting just after the int id.
	 */
	TimeStep unmarshal(DataInput in) throws IOException;
}
