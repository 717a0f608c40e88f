/*
 * Copies XML events to the machine's output until the DRM start tag, then writes a new DRM start
 * tag and hands over to a DRMInBetweenState that returns control here. Once back, copying resumes
 * and the DRM end tag is rewritten as well.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;

public class DRMInputState extends PVMInputState {

    public DRMInputState(ReadingStateMachine m) {
        super(m);
        name = "DRMInput";
    }

    @Override
    public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
        while (reader.hasNext()) {
            XMLEvent event = reader.peek();
            if (!isStartOf(event, GeneralXMLProcessor.DRM_TAG)) {
                event = reader.nextEvent();
                if (isEndOf(event, GeneralXMLProcessor.DRM_TAG)) {
                    event = getXMLEventFactory().createEndElement(GeneralXMLProcessor.DRM_TAG, null);
                }
                machine.getOutput().add(event);
                continue;
            } else {
                event = reader.nextEvent();
                // The new start tag is built from the tag name alone, so attributes and namespace
                // declarations of the input tag are not copied.
                XMLEvent outEvent = getXMLEventFactory().createStartElement(GeneralXMLProcessor.DRM_TAG, null, null);
                machine.getOutput().add(outEvent);
                next = createInBetweenState();
                break;
            }
        }

    }

    @Override
    protected ReadingState createInBetweenState() {
        InBetweenState inBetweenState = new DRMInBetweenState(machine);
        inBetweenState.setWhenComplete(this);
        return inBetweenState;
    }

}
