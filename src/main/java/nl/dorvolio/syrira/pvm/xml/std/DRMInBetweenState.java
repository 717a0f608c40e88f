/*
 * In-between state for DRM input whose record states are DRMRecordState instances that hand
 * control back to it.
 */
package nl.dorvolio.syrira.pvm.xml.std;

class DRMInBetweenState extends InBetweenState {

    public DRMInBetweenState(ReadingStateMachine m) {
        super(m);
        name = "DRMInBetweenState";
    }

    @Override
    protected ReadingState createRecordState() {
        DRMRecordState recordState = new DRMRecordState(machine);
        recordState.setWhenComplete(this);
        return recordState;
    }
}
