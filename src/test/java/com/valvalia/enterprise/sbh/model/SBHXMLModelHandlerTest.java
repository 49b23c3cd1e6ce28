/*
 * Checks that SBHXMLModelHandler turns the example definitions file, and a status list built in
 * code, into the binding classes and back. readsExampleAndWritesItBack parses the file and checks
 * it, then writes the model to a string and parses that string. The same checkExample therefore
 * proves that the marshalled form reads back with the same content. keepsRunStatus builds a
 * definition holding only a name and one Status, round-trips it the same way, and compares each
 * value it set.
 */
package com.valvalia.enterprise.sbh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.BusyHourFieldType;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.LastRun;
import com.valvalia.sbh.Status;
import com.valvalia.sbh.StatusList;
import com.valvalia.sbh.types.DeterminerType;
import com.valvalia.sbh.types.RankType;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Date;

import org.junit.Test;

/** The example definitions go through Castor into the binding classes and back. */
public class SBHXMLModelHandlerTest {

	/**
	 * One handler, bound to the list class as the root type, serves every test; each streamToModel
	 * or stringToModel result is cast to BusyHourDefinitionList.
	 */
	private final SBHXMLModelHandler handler = new SBHXMLModelHandler(BusyHourDefinitionList.class);

	@Test
	public void readsExampleAndWritesItBack() throws Exception {
		BusyHourDefinitionList list;
		// The path is relative, so the test must run from the directory that holds examples/.
		Reader in = new FileReader(new File("examples/busyhours.xml"));
		try {
			list = (BusyHourDefinitionList) handler.streamToModel(in);
		} finally {
			// Closing in finally releases the file even when parsing throws.
			in.close();
		}
		checkExample(list);
		// A second checkExample on the re-read model catches any field that marshals but does not
		// unmarshal, such as the enumerated properties that IntrospectedDescriptor adds.
		checkExample((BusyHourDefinitionList) handler.stringToModel(handler.modelToString(list)));
	}

	@Test
	public void keepsRunStatus() throws Exception {
		Status status = new Status();
		status.setInterval(1);
		status.setLastAvailable(new Date(1796000000123L));
		LastRun run = new LastRun();
		run.setStarttime(new Date(1796000100000L));
		run.setDuration(42);
		run.setResulttxt("done");
		status.setLastRun(run);
		StatusList statusList = new StatusList();
		statusList.addStatus(status);
		BusyHourDefinition def = new BusyHourDefinition();
		def.setName("S");
		def.setStatusList(statusList);
		BusyHourDefinitionList list = new BusyHourDefinitionList();
		list.addBusyHourDefinition(def);

		list = (BusyHourDefinitionList) handler.stringToModel(handler.modelToString(list));
		Status read = list.getBusyHourDefinition(0).getStatusList().getStatus(0);
		assertEquals(1, read.getInterval());
		// Date equality compares milliseconds, so the 123 ms part checks that the XML form keeps
		// millisecond precision.
		assertEquals(new Date(1796000000123L), read.getLastAvailable());
		assertEquals(new Date(1796000100000L), read.getLastRun().getStarttime());
		assertEquals(42, read.getLastRun().getDuration());
		assertEquals("done", read.getLastRun().getResulttxt());
	}

	private void checkExample(BusyHourDefinitionList list) {
		assertEquals(2, list.getBusyHourDefinitionCount());

		BusyHourDefinition cell = list.getBusyHourDefinition(0);
		assertEquals("CELL_TCH_BH", cell.getName());
		assertEquals("CELL", cell.getFocalEntity());
		assertEquals(false, cell.getRollup());
		checkField(cell.getBusyHourDeterminer(), "CELL", "TCH_TRAFFIC", "C_TCH_TRAF");
		// assertSame demands the identical MAX instance, so parsing must return the type's
		// constant rather than a new object.
		assertSame(DeterminerType.MAX, cell.getDeterminerType());
		BusyHourValue[] values = cell.getBusyHourValues().getBusyHourValue();
		assertEquals(2, values.length);
		checkField(values[0], "CELL", "TCH_ATTEMPTS", "C_TCH_ATT");
		checkField(values[1], "CELL", "TCH_DROPS", "C_TCH_DROP");
		assertSame(RankType.VALUE_2, cell.getBusyHourAttributes().getRankCount());
		assertEquals("2026-11-01", cell.getBusyHourAttributes().getFirstRequired().toString());
		assertEquals(true, cell.getBusyHourAttributes().getCalculateLateData());
		assertEquals(false, cell.getBusyHourAttributes().getDisable());

		BusyHourDefinition bsc = list.getBusyHourDefinition(1);
		assertEquals("BSC_TCH_BH", bsc.getName());
		assertEquals("BSC", bsc.getFocalEntity());
		assertEquals(true, bsc.isRollup());
		checkField(bsc.getBusyHourDeterminer(), "CELL", "TCH_TRAFFIC", "C_TCH_TRAF");
		// The second definition has no determiner-type element, so the value stays null, which the
		// definition type reads as max.
		assertNull(bsc.getDeterminerType());
		assertEquals(1, bsc.getBusyHourValues().getBusyHourValueCount());
		checkField(bsc.getBusyHourValues().getBusyHourValue(0), "CELL", "TCH_DROPS", "C_TCH_DROP");
		assertSame(RankType.VALUE_1, bsc.getBusyHourAttributes().getRankCount());
	}

	/**
	 * Compares all three parts of a field, so a lost name or uuid fails as well as a wrong entity.
	 */
	private static void checkField(BusyHourFieldType field, String entity, String name, String uuid) {
		assertEquals(entity, field.getEntity());
		assertEquals(name, field.getFieldName());
		assertEquals(uuid, field.getTpFieldId());
	}
}
