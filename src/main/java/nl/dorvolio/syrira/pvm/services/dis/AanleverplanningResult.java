package nl.dorvolio.syrira.pvm.services.dis;

/**
 * Outcome of the DIS aanleverplanning check: the status plus the message and detail shown to the user.
 */
public class AanleverplanningResult {

	private final AanleverPlanningResultStatus status;
	private final String errorMessage;
	private final String errorDetail;

	public AanleverplanningResult(AanleverPlanningResultStatus status, String errorMessage, String errorDetail) {
		this.status = status;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}

	public AanleverPlanningResultStatus getStatus() {
		return status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorDetail() {
		return errorDetail;
	}
}
