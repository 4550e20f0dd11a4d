/*
 * Defines the upgrade tool's status type, which builds each status from a message code, a severity
 * number and message parameters. At class initialization the static block first registers the
 * resource bundle. Each CODE_ constant is then registered with OperationStatusRegistry under a
 * name, a prefixed identifier and a severity. Statuses can be created through the nested factory,
 * which looks the severity up in the registry by code, or through the static methods at the end,
 * which pass the severity directly. The first four codes use severity 4 and the last four use 2.
 */
package lorlara.tresos.tdbupgradev1v2.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

// #begin OperationStatusFactory 
/**
 * Generator-generated {@link APIOperationStatus} specialization for tdbupgradev1v2.
 */
 // #end OperationStatusFactory
public class TdbUpgradeOperationStatus extends APIOperationStatus {

	/**
	 * Static initialization.
	 */
	static {
		// #begin register resourcebundle
		ResourceHandler.registerResourceBundle("TdbUpgradeOperationStatus", "lorlara.tresos.tdbupgradev1v2.generated.resources.OperationStatus", TdbUpgradeOperationStatus.class.getClassLoader());
		// #end register resourcebundle
	} // static

	/**
	 * Recommended codeprefix.
	 */
	public static final String CODEPREFIX = "TDBUPGRADEV1V2"; 
	
	/**
	 * Message code registration.
	 */

	
	// #begin register code
	public static final String CODE_GENERIC_ERROR = OperationStatusRegistry.register( TdbUpgradeOperationStatus.class, "GENERIC_ERROR", "TDBUPGRADEV1V2_1", 4);
	/**
	 * Each register call returns the String stored as the code that statuses carry; its last
	 * argument is the severity.
	 */
	public static final String CODE_UPGRADE_FAILED = OperationStatusRegistry.register( TdbUpgradeOperationStatus.class, "UPGRADE_FAILED", "TDBUPGRADEV1V2_100", 4);
	public static final String CODE_UPGRADE_ERROR = OperationStatusRegistry.register( TdbUpgradeOperationStatus.class, "UPGRADE_ERROR", "TDBUPGRADEV1V2_101", 4);
	public static final String CODE_ILLEGAL_ARG_NUMBER_OP_STATUS_GENERATION = OperationStatusRegistry.register( TdbUpgradeOperationStatus.class, "ILLEGAL_ARG_NUMBER_OP_STATUS_GENERATION", "TDBUPGRADEV1V2_102", 4);
	
	/**
	 * The codes from here on are registered with severity 2 rather than 4.
	 */
	public static final String CODE_SKIP_MDGP_OF_SR_INTERFACE = OperationStatusRegistry.register(TdbUpgradeOperationStatus.class, "SKIP_MDGP_OF_SR_INTERFACE", "TDBUPGRADEV1V2_103", 2);
	public static final String CODE_SKIP_SERVICE_CONN_PROTOTYPE = OperationStatusRegistry.register(TdbUpgradeOperationStatus.class, "SKIP_SERVICE_CONN_PROTOTYPE", "TDBUPGRADEV1V2_104", 2);
	public static final String CODE_QUEUED_RX_COMSPEC_WITH_DATA_FILTER = OperationStatusRegistry.register(TdbUpgradeOperationStatus.class, "QUEUED_RX_COMSPEC_WITH_DATA_FILTER", "TDBUPGRADEV1V2_105", 2);
	public static final String CODE_NO_INVALIDATION_POLICY_FOR_DATA_ELEMENT = OperationStatusRegistry.register(TdbUpgradeOperationStatus.class, "NO_INVALIDATION_POLICY_FOR_DATA_ELEMENT", "TDBUPGRADEV1V2_106", 2);
	
	
	// #end register code

	/**
	 * Factory implementation.
	 * <p/>
	 * Enables this particular {@link IOperationStatus} specialization to be 
	 * recognized by the generic infrastructure; provides means of identification and construction.
	 */ 
	// #begin OperationStatusFactory
	public static class TdbUpgradeOperationStatusFactory implements IOperationStatusFactory<TdbUpgradeOperationStatus> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public TdbUpgradeOperationStatus newStatus(String code, Object [] params) {
			// The severity comes from the registry entry for the code, so an unregistered code
			// depends on what getSeverity returns for it; userStatus is always false.
			return new TdbUpgradeOperationStatus(code, OperationStatusRegistry.getSeverity(TdbUpgradeOperationStatus.class, code), params, false);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public TdbUpgradeOperationStatus newStatus(String code, Object [] params, Date timestamp) {
			// Same as the method above, with the given timestamp kept on the status.
			return new TdbUpgradeOperationStatus(code, OperationStatusRegistry.getSeverity(TdbUpgradeOperationStatus.class, code), params, false, timestamp);
		}

		/**
		 * {@inheritDoc}
		 */
		public Class<TdbUpgradeOperationStatus> getOperationStatusClass() {
			// Returns the class literal that the factory produces.
			return TdbUpgradeOperationStatus.class;
		}

	} // factory
	// #end OperationStatusFactory

	/**
	 * Status instance. Use this for non-user implemented states.
	 * 
	 * @param code
	 * @param severity
	 * @param parameters
	 * @param userStatus
	 */
	protected TdbUpgradeOperationStatus(String code, int severity, Object [] parameters, boolean userStatus) {
		// Protected, so code outside this package and its subclasses creates statuses through the
		// factory or the static methods.
		super(code, severity, parameters, userStatus);
	}

	/**
	 * Status instance with timestamp, for import/export behaviour.
	 * 
	 * @param code
	 * @param severity
	 * @param parameters
	 * @param userStatus
	 * @param timestamp   
	 */
	public TdbUpgradeOperationStatus(String code, int severity, Object [] parameters, boolean userStatus, Date timestamp) {
		// The public constructor that also takes a timestamp.
		super(code, severity, parameters, userStatus, timestamp);
	}
		
	/**
	 * Must match the name registered with ResourceHandler in the static block.
	 */
	public String getResourceBundleName() {
		return "TdbUpgradeOperationStatus";
	}

	/**
	 * The severity 4 is hard-coded here and must equal the value registered for
	 * CODE_GENERIC_ERROR; otherwise a status built here disagrees with one built by the factory.
	 */
	public static final TdbUpgradeOperationStatus GENERIC_ERROR(String option)
	{
		return new TdbUpgradeOperationStatus( CODE_GENERIC_ERROR, 4, new Object [] { option },
				false);
	}

	/**
	 * The parameters are stored in the order oldVersion, newVersion, cause, which is the order the
	 * message receives them.
	 */
	public static final TdbUpgradeOperationStatus UPGRADE_FAILED(
			String oldVersion, String newVersion, String cause)
	{
		return new TdbUpgradeOperationStatus( CODE_UPGRADE_FAILED, 4, new Object [] { oldVersion, newVersion, cause },
				false);
	}

	/**
	 * Severity 4, matching the registration, with the cause as the only parameter.
	 */
	public static final TdbUpgradeOperationStatus UPGRADE_ERROR(
			String cause)
	{
		return new TdbUpgradeOperationStatus( CODE_UPGRADE_ERROR, 4, new Object [] { cause },
				false);
	}

	public static final TdbUpgradeOperationStatus ILLEGAL_ARG_NUMBER_OP_STATUS_GENERATION(
			String opStatusName, int nrArgs)
	{
		// nrArgs is boxed to an Integer so it fits the Object parameter array.
		return new TdbUpgradeOperationStatus( CODE_ILLEGAL_ARG_NUMBER_OP_STATUS_GENERATION, 4, new Object [] { opStatusName, new Integer(nrArgs) },
				false);
	}

	/**
	 * Severity 2, matching the registration; the interface path comes first and mgdp second.
	 */
	public static final TdbUpgradeOperationStatus SKIP_MDGP_OF_SR_INTERFACE(
			String senderReceiverInterfacePath, String mgdp)
	{
		return new TdbUpgradeOperationStatus( CODE_SKIP_MDGP_OF_SR_INTERFACE, 2, new Object [] { senderReceiverInterfacePath, mgdp },
				false);
	}

	/**
	 * Takes a single parameter, the prototype name.
	 */
	public static final TdbUpgradeOperationStatus SKIP_SERVICE_CONN_PROTOTYPE(
			String serviceConnPrototypeName)
	{
		return new TdbUpgradeOperationStatus( CODE_SKIP_SERVICE_CONN_PROTOTYPE, 2, new Object [] { serviceConnPrototypeName },
				false);
	}

	/**
	 * Takes a single parameter, the receiver port prototype.
	 */
	public static final TdbUpgradeOperationStatus QUEUED_RX_COMSPEC_WITH_DATA_FILTER(
			String rportPrototype)
	{
		return new TdbUpgradeOperationStatus( CODE_QUEUED_RX_COMSPEC_WITH_DATA_FILTER, 2, new Object [] { rportPrototype },
				false);
	}

	/**
	 * Severity 2; the parameters are stored as dataElement first, then iface.
	 */
	public static final TdbUpgradeOperationStatus NO_INVALIDATION_POLICY_FOR_DATA_ELEMENT(
				String dataElement, String iface)
	{
		return new TdbUpgradeOperationStatus(
				CODE_NO_INVALIDATION_POLICY_FOR_DATA_ELEMENT,
				2, new Object[] {dataElement, iface},
				false
				);
	}
	
} // statuses
