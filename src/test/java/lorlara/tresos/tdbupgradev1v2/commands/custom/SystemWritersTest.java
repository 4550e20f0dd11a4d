/*
 * Runs three system-level writers end to end and compares query results, with rows joined by
 * semicolons and columns by bars. Each test starts from the template database loaded with the
 * sample project plus its own source rows, runs target-side setup statements, then runs one
 * writer. The three tests cover network-management cluster couplings, the order of LIN
 * event-triggered frames, and the collapsing of multiplexed dynamic segment positions.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom;

import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.rows;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.script;
import static lorlara.tresos.tdbupgradev1v2.UpgradeTestSupport.runWriter;
import static org.junit.Assert.assertEquals;

import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemWritersTest
{
    /**
     * JUnit gives each test a fresh folder, so every test writes its own database file.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** Runs the writer on the template with the sample plus the given source rows, after the target statements. */
    private File run(AbstractSQLOperation writer, String source, String target) throws Exception
    {
        // The source string comes after the sample script, so its deletes and updates act on rows
        // the sample inserted; the LIN and segment tests rely on this.
        return runWriter(m_tmp.getRoot(), writer, "dbtemplate.tdb", target, script("stubs/db/project_314.sql"), source);
    }

    @Test
    public void clusterCouplingsStayWithinTheirSystemAndNeedEqualParameters() throws Exception
    {
        // System 2 gets seven clusters. Flexray 20 and 21 sit on ECU 200 with equal FrNm
        // attributes. Flexray 22 and 23 sit on ECU 201, where only 22 has a schedule variant. CAN
        // 24 is alone on ECU 100, and CAN 25 and 26 share ECU 202. The coalesce in the query reads
        // members from whichever REF2 table holds them. The expected rows show that 20 and 21 form
        // one coupling, 24 forms a one-member CAN coupling without joining system 1's clusters 1,
        // 2 and 3, and 22 and 23 stay uncoupled.
        File db = run(new ClusterCouplingWriter("f.sql", 1), "insert into SYS_System values (2, 'Sys2');"
                + " insert into SYS_CommunicationCluster values (20, 'FlexrayCluster', 'G1', null), (21, 'FlexrayCluster', 'G2', null),"
                + " (22, 'FlexrayCluster', 'G3', null), (23, 'FlexrayCluster', 'G4', null), (24, 'CanCluster', 'K1', null),"
                + " (25, 'CanCluster', 'K2', 1), (26, 'CanCluster', 'K3', 1);"
                + " insert into REF_System_communicationCluster values (2, 20), (2, 21), (2, 22), (2, 23), (2, 24), (2, 25), (2, 26);"
                + " insert into SYS_PhysicalChannel values (20, 20), (21, 21), (22, 22), (23, 23), (24, 24), (25, 25), (26, 26);"
                + " insert into SYS_CommunicationConnector (EcuInstance_Connector_ID, CommunicationConnector_Channel_ID) values"
                + " (200, 20), (200, 21), (201, 22), (201, 23), (100, 24), (202, 25), (202, 26);"
                + " insert into MAN_CustomAttributes (class, class_ID, name, value) values"
                + " ('CanCluster', 25, 'CanNmImmediateRestartEnabled', '1'), ('CanCluster', 26, 'CanNmImmediateRestartEnabled', '0'),"
                + " ('FlexrayCluster', 20, 'FrNmControlBitVectorEnabled', 'true'), ('FlexrayCluster', 20, 'FrNmPduScheduleVariant', 'SCHEDULE_VARIANT_9'),"
                + " ('FlexrayCluster', 21, 'FrNmControlBitVectorEnabled', 'true'), ('FlexrayCluster', 21, 'FrNmPduScheduleVariant', 'SCHEDULE_VARIANT_9'),"
                + " ('FlexrayCluster', 22, 'FrNmPduScheduleVariant', 'SCHEDULE_VARIANT_1')", "");
        // K2 and K3 share an ECU and differ in the immediate restart flag alone, so they get no coupling
        assertEquals("1|CanNmClusterCoupling|1,2,3;1|FlexrayNmClusterCoupling|6,7;1|FlexrayNmClusterCoupling|8;"
                + "2|CanNmClusterCoupling|24;2|FlexrayNmClusterCoupling|20,21",
                rows(db, "select c.NmClusterCoupling_NmConfig_ID, c.NmClusterCoupling_Type, coalesce("
                        + "(select group_concat(CanNmClusterCoupling_CoupledCluster_ID) from REF2_CanNmClusterCoupling_coupledCluster r where r.ID = c.ID),"
                        + "(select group_concat(FlexrayNmClusterCoupling_CoupledCluster_ID) from REF2_FlexrayNmClusterCoupling_coupledCluster r"
                        + " where r.ID = c.ID)) from SYS2_NmClusterCoupling c order by 1, 2, 3"));
        // Clusters 20 and 21 both carry FrNm attribute values, yet the coupling they form keeps
        // all five parameter columns null.
        assertEquals("null|null|null|null|null", rows(db, "select nmScheduleVariant, nmControlBitVectorEnabled, nmDataDisabled,"
                + " nmBusloadReductionEnabled, nmImmediateRestartEnabled from SYS2_NmClusterCoupling where NmClusterCoupling_NmConfig_ID = 2"
                + " and NmClusterCoupling_Type = 'FlexrayNmClusterCoupling'"));
    }

    @Test
    public void linOrderSkipsUnknownNamesAndTakesTheLastPlaceOfARepeatedOne() throws Exception
    {
        // frame 6 becomes V2 frame 60, and its order stays with the source frame 6
        File db = run(new LinSporadicEventTriggeredOrderWriter("f.sql", 1),
                "update MAN_CustomAttributes set value = 'U2, X, U3, U2' where class = 'SubstitutionFrame' and class_ID = 6",
                "create temp table [tmp:FrameCommClstTypeMap] (ID_Frame integer, ID_V2Frame integer, CommunicationCluster_Type text);"
                        + " insert into [tmp:FrameCommClstTypeMap] select ID, case ID when 6 then 60 else ID end, 'LinCluster'"
                        + " from System.SYS_Frame where ID >= 3");
        // Ordering by rowid checks the sequence in which the writer inserted the rows, each keyed
        // by the mapped ID 60.
        assertEquals("60|5;60|4;60|3", rows(db, "select * from REF2_LinEventTriggeredFrame_linUnconditionalFrame order by rowid"));
    }

    @Test
    public void segmentPositionsAreReducedOnlyWhenEveryCodeHasTheSameCompleteSet() throws Exception
    {
        // Part 700 has codes 0 and 1, but 702 lacks the X value. Part 800 has two segments for
        // code 0 and only one for code 1. Part 900 differs only in startPositionDemux, 4 against
        // 5. Part 1000 has codes 2, 0 and 1, each with one identical segment and a demux start of
        // 4. The target statements copy the parts into the V2 tables and give every segment
        // position a selectorFieldCode attribute.
        File db = run(new MUXDynamicSegmentPositionNormalizer("f.sql", 1), "delete from SYS_MultiplexedPart;"
                + " insert into SYS_MultiplexedPart values (701, 'DynamicPart', 0, 8, 0, 'X', 700), (702, 'DynamicPart', 1, 8, 0, null, 700),"
                + " (801, 'DynamicPart', 0, 8, 0, 'X', 800), (802, 'DynamicPart', 0, 8, 8, 'X', 800), (803, 'DynamicPart', 1, 8, 0, 'X', 800),"
                + " (901, 'DynamicPart', 0, 8, 0, 'X', 900), (902, 'DynamicPart', 1, 8, 0, 'X', 900),"
                + " (1001, 'DynamicPart', 2, 8, 0, 'X', 1000), (1002, 'DynamicPart', 0, 8, 0, 'X', 1000), (1003, 'DynamicPart', 1, 8, 0, 'X', 1000);"
                + " insert into MAN_CustomAttributes (class, class_ID, name, value) values ('DynamicPart', 901, 'startPositionDemux', '4'),"
                + " ('DynamicPart', 902, 'startPositionDemux', '5'), ('DynamicPart', 1001, 'startPositionDemux', '4'),"
                + " ('DynamicPart', 1002, 'startPositionDemux', '4'), ('DynamicPart', 1003, 'startPositionDemux', '4')",
                "insert into SYS2_MultiplexedPart select distinct MultiplexedIPdu_DynamicPart_ID, 'DynamicPart' from SYS_MultiplexedPart;"
                        + " insert into SYS2_SegmentPosition select ID, segmentLength, segmentPosition, segmentByteOrder,"
                        + " MultiplexedIPdu_DynamicPart_ID from SYS_MultiplexedPart;"
                        + " insert into MAN_CustomAttributes (class, class_ID, name, value) select 'SegmentPosition', ID, 'selectorFieldCode',"
                        + " selectorFieldCode from SYS_MultiplexedPart;"
                        + " insert into MAN_CustomAttributes (class, class_ID, name, value) values ('SegmentPosition', 1002, 'other', 'y'),"
                        + " ('SegmentPosition', 1003, 'other', 'x')");
        // Only part 1000 is reduced, to the single position 1002; parts 700, 800 and 900 keep all
        // their positions.
        assertEquals("701;702;801;802;803;901;902;1002", rows(db, "select ID from SYS2_SegmentPosition order by ID"));
        // Positions 1001 and 1003 lose all their attributes, including 1003's 'other'. The kept
        // 1002 loses selectorFieldCode but keeps 'other'.
        assertEquals("701|selectorFieldCode;702|selectorFieldCode;801|selectorFieldCode;802|selectorFieldCode;803|selectorFieldCode;"
                + "901|selectorFieldCode;902|selectorFieldCode;1002|other",
                rows(db, "select class_ID, name from MAN_CustomAttributes where class = 'SegmentPosition' order by class_ID"));
    }
}
