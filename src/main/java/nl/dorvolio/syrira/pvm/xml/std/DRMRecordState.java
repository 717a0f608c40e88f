/*
 * Reads one DRM record: the record tag's attributes and the Pseudonym values go into a record
 * context, Data is copied to the output under a newly written Record start tag, the machine
 * handles the context, and the rest up to the record end tag is copied. The steps in handle must
 * keep this order because each consumes the reader where the previous one stopped. next then
 * returns the state set through setWhenComplete.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;

class DRMRecordState extends ReadingState {
    public static final String PSEUDONYMS_TAG = "Pseudonyms";
    public static final String PSEUDONYM_TAG = "Pseudonym";
    public static final QName DRM_LABEL_ATT = new QName("label");
    public static final QName PSEUDONYM_TYPE_ATT = new QName("type");
    /**
     * Set by the in-between state that created this one; null until then.
     */
    ReadingState whenComplete = null;

    public DRMRecordState(ReadingStateMachine m) {
        machine = m;
        name = "DRMRecordState";
    }

    @Override
    public ReadingState next() {
        return whenComplete;
    }

    public void setWhenComplete(ReadingState whenComplete) {
        this.whenComplete = whenComplete;
    }

    /**
     * Context key for a pseudonym: type alone, or type and label joined by an underscore, e.g.
     * type "id" with label "a" gives "id_a".
     */
    protected String convertToLabel(String type, String label) {
        if (label == null) {
            return type;
        } else {
            return type + "_" + label;
        }
    }

    @Override
    public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
        // nextTag skips whitespace, so this is the record start tag; its sourceRef and type
        // attributes are both optional.
        XMLEvent startRecordTag = reader.nextTag();
        PseudonimizationRecordContext pc = machine.createRecordContext();
        Attribute attSourceRef = startRecordTag.asStartElement().getAttributeByName(GeneralXMLProcessor.SOURCE_REF_ATTRIBUTE);
        if (attSourceRef != null) {
            pc.setSourceRef(attSourceRef.getValue());
        }
        Attribute attType = startRecordTag.asStartElement().getAttributeByName(GeneralXMLProcessor.TYPE_ATTRIBUTE);
        if (attType != null) {
            pc.setType(attType.getValue());
        }
        processPseudonymsSection(reader, pc);
        processDataElement(reader, pc.getPseudonymLineID());
        // Runs after the Data content is written and before the trailing section is copied, so any
        // output it adds lands between them.
        machine.handleSingleRecord(pc, result);
        processTrailingSection(reader); // write all to output until EndElement Record is reached
    }

    /**
     * Copies from the reader's position, including the Data end tag left by processDataElement, up
     * to and including the record end tag.
     */
    private void processTrailingSection(XMLEventReader reader) throws XMLStreamException {
        XMLEvent event = reader.peek();
        while (!isEndOf(event, GeneralXMLProcessor.RECORD_TAG)) {
            event = reader.nextEvent();
            machine.getOutput().add(event);
            event = reader.peek();
        }
        event = reader.nextEvent(); // should be EndElement Record, also add to output
        machine.getOutput().add(event);
    }

    /**
     * Skips events up to the first start element; only a Pseudonyms element is consumed, any other
     * is left for processDataElement. The Pseudonyms start and end tags are dropped, but events
     * after the last Pseudonym are copied to the output.
     */
    private void processPseudonymsSection(XMLEventReader reader, PseudonimizationRecordContext pc) throws XMLStreamException {
        XMLEvent event = reader.peek();
        while (!event.isStartElement()) {
            // skip anything before the next start element
            reader.nextEvent();
            event = reader.peek();
        }
        // now expect a Pseudonyms:
        if (isStartOf(event, PSEUDONYMS_TAG)) {
            event = reader.nextEvent();
            processPseudonyms(reader, pc);
            event = reader.peek();
            while (!isEndOf(event, PSEUDONYMS_TAG)) {
                event = reader.nextEvent();
                machine.getOutput().add(event);
                event = reader.peek();
            }
            event = reader.nextEvent();
            // </Pseudonyms>
            event = reader.peek();
        }
    }

    private void processPseudonyms(XMLEventReader reader, PseudonimizationRecordContext pc) throws XMLStreamException {
        XMLEvent event = advanceUptoNextStartOrEndElement(reader);
        while (isStartOf(event, PSEUDONYM_TAG)) {
            // <Pseudonym type="..."
            XMLEvent start = reader.nextEvent();
            String label = null;
            // optional DRM label attribute:
            String type = start.asStartElement().getAttributeByName(PSEUDONYM_TYPE_ATT).getValue();
            if (start.asStartElement().getAttributeByName(DRM_LABEL_ATT) != null) {
                label = start.asStartElement().getAttributeByName(DRM_LABEL_ATT).getValue();
            }
            pc.setValue(convertToLabel(type, label), reader.getElementText());
            event = advanceUptoNextStartOrEndElement(reader);
        }
    }

    /**
     * Drops text and other non-element events and returns the next start or end element without
     * consuming it.
     */
    private XMLEvent advanceUptoNextStartOrEndElement(XMLEventReader reader) throws XMLStreamException {
        XMLEvent event = reader.peek();
        while (!event.isEndElement() && !event.isStartElement()) {
            reader.nextEvent(); // strip text lines
            event = reader.peek();
        }
        return event;
    }

    /**
     * Writes a Record start tag whose only attribute is lineID, present when the context has a
     * pseudonym line id, then copies the Data start tag and its content, leaving the Data end tag
     * on the reader.
     */
    private void processDataElement(XMLEventReader reader, String lineID) throws XMLStreamException {
        List<Attribute> atts = new ArrayList<Attribute>();
        if (lineID != null) {
            atts.add(getXMLEventFactory().createAttribute("lineID", lineID));
        }
        machine.getOutput().add(getXMLEventFactory().createStartElement(new QName("Record"), atts.iterator(), null));
        XMLEvent event = reader.nextEvent(); // start Data
        machine.getOutput().add(event);
        event = reader.peek();

        while (!event.isStartElement() && !event.isEndElement()) {
            event = reader.nextEvent();
            machine.getOutput().add(event);
            event = reader.peek();
        }
        // Each child start tag is copied with the one event after it, then everything up to the
        // next start tag or the Data end tag, which covers child text and end tags.
        while (!isEndOf(event, GeneralXMLProcessor.DATA_TAG)) {
            XMLEvent start = reader.nextEvent();
            String tagName = start.asStartElement().getName().getLocalPart();
            if (tagName != null) {
                machine.getOutput().add(start);
                // sub tag:
                event = reader.nextEvent();
                machine.getOutput().add(event);
            }
            event = reader.peek();
            while (!event.isStartElement() && !isEndOf(event, GeneralXMLProcessor.DATA_TAG)) {
                event = reader.nextEvent();
                machine.getOutput().add(event);
                event = reader.peek();
            }
        }
    }

}
