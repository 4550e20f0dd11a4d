/*
 * Reduces each dynamic multiplexed part whose segment positions repeat the same layout for every
 * selector field code. The lowest code's positions are kept as the reference, and the matching
 * positions of the other codes are deleted. doExecuteSQL asks getSuperfluousAndRefSegmentPositions
 * about each DynamicPart ID. That method groups the part's positions by selector field code and
 * matches every other group one-to-one against the lowest code's group on length, position, byte
 * order and demux start. A part with a null column, a single code or any mismatch contributes
 * nothing. Deletes run only after all parts are checked: the superfluous positions and all their
 * custom attributes, then the selectorFieldCode attribute of the reference positions.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class MUXDynamicSegmentPositionNormalizer extends AbstractSQLOperation {
	/**
	 * One segment position row of a dynamic part. ID identifies the row, and the other four fields
	 * form the layout that isIdenticalSegPos compares.
	 */
	private class DynSegPos {
		public final long ID;
		public final long segmentLength;
		public final long segmentPos;
		public final String byteOrder;
		/**
		 * -1 when the part has no 'startPositionDemux' attribute or its value is not a whole
		 * number.
		 */
		public final long segmentPosDeMux;
		
		public DynSegPos(long ID, long segmentLength, long segmentPos, String byteOrder, long segmentPosDeMux) {
			this.ID = ID;
			this.segmentLength = segmentLength;
			this.segmentPos = segmentPos;
			this.byteOrder = byteOrder;
			this.segmentPosDeMux = segmentPosDeMux;
		}
		
		/**
		 * Compares every field except ID, so positions of different rows match when their layout
		 * is the same.
		 */
		public boolean isIdenticalSegPos(DynSegPos other) {
			return (this.segmentLength == other.segmentLength) &&
			(this.segmentPos == other.segmentPos) &&
			(this.byteOrder.equals(other.byteOrder)) &&
			(this.segmentPosDeMux == other.segmentPosDeMux);
		}
	}
	
	public MUXDynamicSegmentPositionNormalizer(String fileName, int lineNumber) {
		super(fileName, lineNumber);
	}

	@Override
	public APIOperationStatus doExecuteSQL(Connection conn) throws SQLException {
		LinkedList<Long> dynPartIds = getDynamicPartIDs(conn);
		LinkedList<DynSegPos> superfluousSegPos = new LinkedList<DynSegPos>();
		LinkedList<DynSegPos> refSegPos = new LinkedList<DynSegPos>();
		for(Long dynPartId : dynPartIds) {
			Pair<LinkedList<DynSegPos>, LinkedList<DynSegPos>> superfluousAndRefSegPosForDynPartID = getSuperfluousAndRefSegmentPositions(conn, dynPartId);
			// null means this part failed the checks and is left untouched.
			if(superfluousAndRefSegPosForDynPartID != null) {
				LinkedList<DynSegPos> superfluousSegPosForDynPartID = superfluousAndRefSegPosForDynPartID.getFirst();
				LinkedList<DynSegPos> refSegPosForDynPartID = superfluousAndRefSegPosForDynPartID.getLast();
				if(superfluousSegPosForDynPartID != null) {
					superfluousSegPos.addAll(superfluousSegPosForDynPartID);
				}
				if(refSegPosForDynPartID != null) {
					refSegPos.addAll(refSegPosForDynPartID);
				}
			}
		}
		// Each call issues its deletes as single statements covering the IDs of all parts at once.
		removeSuperfluousSegmentPositions(superfluousSegPos, conn);
		removeSwitchCodeForReferenceSegmentPositions(refSegPos, conn);
		return APIOperationStatus.getOkStatus();
	}
	
	private void removeSwitchCodeForReferenceSegmentPositions(LinkedList<DynSegPos> referenceSegPos, Connection conn) throws SQLException {
		// Skips the statement when there is nothing to delete, which also avoids an empty "()"
		// list.
		if(!referenceSegPos.isEmpty()) {
			final String queryRemoveSelectorFieldCodeInRefSegments = 
				"delete from MAN_CustomAttributes where class = 'SegmentPosition' and name = 'selectorFieldCode' and class_ID in ";
			// Reference positions keep their rows; only their selectorFieldCode attribute is
			// deleted.
			String idTuple = getIdTupleFromSegPosList(referenceSegPos);
			Statement stmntRemove = getStatement(conn);
			stmntRemove.execute(queryRemoveSelectorFieldCodeInRefSegments + idTuple);
		}
	}

	private void removeSuperfluousSegmentPositions(LinkedList<DynSegPos> superfluousSegPos, Connection conn) throws SQLException {
		if(!superfluousSegPos.isEmpty()) {
			final String queryRemoveSegmentPositions = 
				"delete from SYS2_SegmentPosition where ID in ";
			final String queryRemoveSegmentPositionCustomAttrs = 
				"delete from MAN_CustomAttributes where class = 'SegmentPosition' and class_ID in ";
			String idTuple = getIdTupleFromSegPosList(superfluousSegPos);
			Statement stmntRemove = getStatement(conn);
			// Both deletes use the same ID list. The first removes the position rows, and the
			// second removes every SegmentPosition custom attribute of those IDs.
			stmntRemove.execute(queryRemoveSegmentPositions + idTuple);
			stmntRemove.execute(queryRemoveSegmentPositionCustomAttrs + idTuple);
		}
	}

	
	/**
	 * Builds the SQL IN list with the trailing semicolon that ends the statement. For IDs 4 and 7
	 * it returns "(4, 7);".
	 */
	private String getIdTupleFromSegPosList(LinkedList<DynSegPos> segPosList) {
		StringBuffer buf = new StringBuffer();
		buf.append("(");
		for(int idx = 0; idx < segPosList.size(); idx++) {
			buf.append(segPosList.get(idx).ID);
			if(idx < segPosList.size()-1) buf.append(", ");
		}
		buf.append(");");
		return buf.toString();
	}

	/**
	 * For example, "12" gives 12, while "abc" or null gives -1.
	 */
	private long getSegPosDemuxFromString(String attrSegPosDemux) {
		long ret = -1;
		if(attrSegPosDemux != null) {
			try {
				ret = Long.parseLong(attrSegPosDemux);
			} catch (NumberFormatException e) {							
			}
		}	
		return ret;
	}

	private Pair<LinkedList<DynSegPos>, LinkedList<DynSegPos>> getSuperfluousAndRefSegmentPositions(Connection conn, Long dynPartId) throws SQLException {
		// Segment positions are joined to multiplexed parts on equal IDs. The left join attaches
		// the part's 'startPositionDemux' attribute when there is one and yields NULL otherwise.
		// Ordering by code groups rows of the same code together.
		final String queryDynSegPositionsOfDynPart = 
			"select s.ID, p.selectorFieldCode, s.segmentLength, s.segmentPosition, s.segmentByteOrder, attr.value from "+
			"SYS2_Segmentposition s, SYS_MultiplexedPart p left outer join System.MAN_CustomAttributes attr on "+
			"attr.class = 'DynamicPart' and attr.class_ID = p.ID and attr.name = 'startPositionDemux' "+
			"where s.ID = p.ID and s.SegmentPosition_MultiplexedPart_ID = ? order by p.selectorFieldCode;";
		PreparedStatement pstmntSegPosOfDynPart = getPreparedStatement(conn, queryDynSegPositionsOfDynPart);
		safeSetLong(pstmntSegPosOfDynPart, 1, dynPartId);
		ResultSet rs = pstmntSegPosOfDynPart.executeQuery();
		LinkedList<DynSegPos> retSuperfluousSegmentPositions = new LinkedList<DynSegPos>();
		LinkedHashMap<Long, LinkedList<DynSegPos>> groupedDynSegPos = new LinkedHashMap<Long, LinkedList<DynSegPos>>();
		while(rs.next()) {
			Long ID = safeGetLong(rs, 1); // s.ID
			Long selectorFieldCode = safeGetLong(rs, 2); // p.selectorFieldCode
			Long segmentLength = safeGetLong(rs, 3); // s.segmentLength
			Long segmentPosition = safeGetLong(rs, 4); // s.segmentPosition
			String byteOrder = rs.getString(5); // s.segmentByteOrder
			String segPosDemux = rs.getString(6);
			// A single row with a missing required column abandons the whole part, even if rows
			// were already grouped.
			if((ID == null) || (selectorFieldCode == null)
					|| (segmentLength == null) || (segmentPosition == null) || (byteOrder == null)) return null;
			DynSegPos dsp = new DynSegPos(ID, segmentLength, segmentPosition, byteOrder, getSegPosDemuxFromString(segPosDemux));
			LinkedList<DynSegPos> tmp = null;
			if(groupedDynSegPos.containsKey(selectorFieldCode)) {
				tmp = groupedDynSegPos.get(selectorFieldCode);
			}else {
				tmp = new LinkedList<DynSegPos>();
			    groupedDynSegPos.put(selectorFieldCode, tmp);	
			}
			tmp.add(dsp);
		}

		// now we have collected all valid segment positions grouped by selectorFieldCodes
		if(groupedDynSegPos.keySet().size() > 1) {
			// we have an array of segment positions, which matches requirements
			LinkedList<Long> sortedSwitchCodes = new LinkedList<Long>(groupedDynSegPos.keySet());
			Collections.sort(sortedSwitchCodes);
			Long refSwitchCode = sortedSwitchCodes.removeFirst(); // get and remove first element of list
			LinkedList<DynSegPos> refDynSegPosList = groupedDynSegPos.get(refSwitchCode);
			// Every other group must have the reference group's size, and each reference position
			// must find an identical entry not yet taken. Matched entries are removed so none is
			// used twice. For example, ref code 1 holds [A(8,0), B(8,8)] and code 2 holds [C(8,8),
			// D(8,0)]. A matches D and B matches C, so D and C become superfluous and [A,B] is the
			// reference.
			for(Long otherSwitchCode : sortedSwitchCodes) {
				LinkedList<DynSegPos> otherDynSegPosList = groupedDynSegPos.get(otherSwitchCode);
				if(refDynSegPosList.size() != otherDynSegPosList.size()) return null;
				for(DynSegPos refDynSegPos : refDynSegPosList) {
					int idx = getIndexOfDynSegInList(refDynSegPos, otherDynSegPosList);
					if(idx < 0) return null;
					retSuperfluousSegmentPositions.add(otherDynSegPosList.get(idx));
					otherDynSegPosList.remove(idx); // remove that one
				}
			}
			return new Pair<LinkedList<DynSegPos>, LinkedList<DynSegPos>>(retSuperfluousSegmentPositions, refDynSegPosList);
		}
		// Reached when the part has one selector field code or none.
		return null;
	}
	
	/**
	 * Returns the index of the first identical position, or -1 when none matches.
	 */
	private int getIndexOfDynSegInList(DynSegPos refDynSegPos, LinkedList<DynSegPos> otherDynSegPosList) {
		for(int idx = 0; idx < otherDynSegPosList.size(); idx++) {
			DynSegPos otherDynSegPos = otherDynSegPosList.get(idx);
			if(otherDynSegPos.isIdenticalSegPos(refDynSegPos)) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Collects the IDs of all multiplexed parts of type 'DynamicPart', each processed separately
	 * by doExecuteSQL.
	 */
	private LinkedList<Long> getDynamicPartIDs(Connection conn) throws SQLException {
		final String queryDynamicPartIDs = 
			"select ID from SYS2_MultiplexedPart where MultiplexedPart_Type = 'DynamicPart';";
		LinkedList<Long> ret = new LinkedList<Long>();
		Statement stmntGetDynPartIds = getStatement(conn);
		ResultSet rs = stmntGetDynPartIds.executeQuery(queryDynamicPartIDs);
		while(rs.next()) {
			Long id = safeGetLong(rs, 1);
			ret.add(id);
		}
		return ret;
	}


}
