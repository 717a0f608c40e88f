/*
 * Scans each XML record block for values whose sourceValue labels are listed as sensitive and that
 * reappear elsewhere in the record, masks those values, then passes the blocks to a basic shuffle
 * control for reordering. reorderBlocks calls inspect, which wraps every block in a RecordJob,
 * runs the jobs on a thread pool and waits on a latch before collecting the blocks in input order.
 * Each job reads the labelled sourceValue elements into a map, searches text and attributes from
 * the first Data element onward, and rewrites matching events with blanking characters. When leaks
 * were found it also inserts an indicator sourceValue. Jobs edit their event lists in place.
 */
package nl.syrira.pvm.xml.route.qi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.xml.std.shufflecontrol.BasicShuffleControl;
import nl.dorvolio.syrira.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.syrira.core.util.DaemonThreadFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrivacyInspector implements ShuffleControl {

	public PrivacyInspector() {
		super();
		// Default labels; setSensitiveLabels replaces the whole list, so an injected list drops
		// these defaults.
		sensitiveLabels.addAll( Arrays.asList( "mrn", "geoUniqPatId" ) );
	}

	private static Log LOGGER = LogFactory.getLog( PrivacyInspector.class );
	private ShuffleControl shuffleControl = new BasicShuffleControl();
	private List< String > sensitiveLabels = new ArrayList< String >();
	/**
	 * One job per block is submitted here; if this executor rejects a job, for instance after
	 * shutdown, the job runs in the caller's thread instead.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool( 12,
			new DaemonThreadFactory() );
	private String indicatorLabel = "privacyViolation";
	private XMLEventFactory factory = XMLEventFactory.newFactory();
	/**
	 * Only the first character is used, repeated once per hidden character, so this must not be
	 * empty.
	 */
	private String blankingSymbol = "#";

	public void setSensitiveLabels( List< String > sensitiveLabels ) {
		this.sensitiveLabels = sensitiveLabels;
	}

	public void setExecutor( ExecutorService executor ) {
		this.executor = executor;
	}

	public void setIndicatorLabel( String indicatorLabel ) {
		this.indicatorLabel = indicatorLabel;
	}

	public String getIndicatorLabel() {
		return indicatorLabel;
	}

	public void setBlankingSymbol( String blankingSymbol ) {
		this.blankingSymbol = blankingSymbol;
	}

	public String getBlankingSymbol() {
		return blankingSymbol;
	}

	protected Collection< String > getSensitiveLabels() {
		return Collections.unmodifiableCollection( sensitiveLabels );
	}

	@Override
	public List< List< XMLEvent > > reorderBlocks( List< List< XMLEvent >> blocks ) {
		try {
			// Masking happens before reordering, so the shuffle control sees the rewritten blocks;
			// an interrupt while waiting for the jobs surfaces as an unchecked exception.
			return shuffleControl.reorderBlocks( inspect( blocks ) );
		}
		catch ( InterruptedException e ) {
			throw new RuntimeException( e );
		}
	}

	private List< List< XMLEvent >> inspect( List< List< XMLEvent >> blocks )
			throws InterruptedException {
		List< RecordJob > work = new LinkedList< RecordJob >();
		// One count per block; with no blocks the latch starts at zero and await returns at once.
		final CountDownLatch done = new CountDownLatch( blocks.size() );
		for ( List< XMLEvent > eventlist : blocks ) {
			final RecordJob job = createRecordJob( eventlist );
			Callable< RecordJob > c = new Callable< RecordJob >() {
				@Override
				public RecordJob call() throws Exception {
					try {
						job.doWork();
						return job;
					}
					finally {
						// Counted down in finally so that a job which throws still releases the
						// await below; its exception is not reported here.
						done.countDown();
					}
				}
			};
			// Jobs are recorded in submission order, which keeps the result in input order
			// whichever thread finishes first.
			work.add( job );
			try {
				executor.submit( c );
			}
			catch ( RejectedExecutionException rje ) {
				// The executor refused the job: run it in the calling thread
				try {
					c.call();
				}
				catch ( Exception e ) {
					LOGGER.error( "Unexpected ", e );
				}
			}
		}
		done.await();
		List< List< XMLEvent >> result = new LinkedList< List< XMLEvent >>();
		for ( RecordJob job : work ) {
			// job.events is the list the block arrived in, now edited in place.
			result.add( job.events );
		}
		return result;
	}

	protected RecordJob createRecordJob( List< XMLEvent > eventlist ) {
		return new RecordJob( eventlist );
	}

	protected Set< String > sensitiveStrings( Map< String, String > sourceValues ) {
		Set< String > strings = new HashSet< String >();
		for ( String label : sensitiveLabels ) {
			// Missing labels give null and are skipped; the Set merges equal values that come from
			// different labels.
			addNonTrivial( strings, sourceValues.get( label ) );
		}
		return strings;
	}

	protected String fixLeak( String data, String toHide ) {
		String result = data;
		// Every occurrence is replaced by a run of blanking characters of the same length, e.g.
		// hiding "12345" in "id 12345" gives "id #####" with the default symbol.
		while ( result.contains( toHide ) ) {
			result = StringUtils
					.replace( result, toHide, StringUtils.repeat(
							blankingSymbol.substring( 0, 1 ), toHide.length() ) );
		}
		LOGGER.debug( "Hidden: " + result );
		return result;
	}

	protected void addNonTrivial( Collection< String > l, String string ) {
		if ( string == null ) {
			return;
		}
		String v = string.trim();
		// Values of four characters or fewer after trimming are dropped, e.g. "1234" is ignored
		// while " 12345 " is kept as "12345".
		if ( v.length() > 4 ) {
			l.add( v );
		}
	}

	protected boolean dataLeaksSensitiveInformation( String data, String probablePersonalInformation ) {
		// Plain case-sensitive substring test.
		return data.contains( probablePersonalInformation );
	}

	protected String[] indicatorSourceValues( final int size, final int fixed,
			final List< PrivacyLeak > leaks ) {
		if ( size != 0 && indicatorLabel != null ) {
			// The second value reads leaks/fixed/unfixed, e.g. three leaks, all fixed, give
			// "3/3/0"; null means no indicator is inserted.
			return new String[] { indicatorLabel, size + "/" + fixed + "/" + ( size - fixed ) };
		}
		return null;
	}

	/**
	 * One match of a sensitive value: index is its position in the event list, and event is either
	 * the Characters event there or an Attribute of the StartElement there.
	 */
	private class PrivacyLeak {

		public PrivacyLeak( int index, XMLEvent event, String target ) {
			super();
			this.index = index;
			this.event = event;
			this.sensitiveValue = target;
		}

		XMLEvent event;
		String sensitiveValue;
		int index;
		boolean fixed = false;

		public boolean isFixed() {
			return fixed;
		}

	}

	/**
	 * Holds per-block state and is driven by one thread, while the enclosing inspector's settings
	 * and event factory are shared by all jobs.
	 */
	private class RecordJob {
		public RecordJob( List< XMLEvent > events ) {
			this.events = events;
		}

		public void doWork() {
			// Order matters: fixLeaks uses the leaks found by inspect, and insertIndicator adds
			// events only after masking, so the recorded leak indexes still point at the right
			// events.
			inspect();
			fixLeaks();
			insertIndicator();
		}

		private int indexForStartElement( String element, int init ) {
			for ( int i = init; i < events.size(); i++ ) {
				XMLEvent event = events.get( i );
				if ( isStartOf( event, element ) ) {
					return i;
				}
			}
			// Returning size rather than -1 lets callers use the result both as a loop bound and
			// as an insert position at the end.
			return events.size();
		}

		boolean isStartOf( XMLEvent event, String element ) {
			if ( event.isStartElement()
					&& element.equals( event.asStartElement().getName().getLocalPart() ) ) {
				return true;
			}
			return false;
		}

		String allTextWithinElement( int index ) {
			if ( index == events.size() ) {
				return null;
			}
			XMLEvent event = events.get( index );
			if ( !event.isStartElement() ) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			// Collects character data up to and including the first end element, so <sourceValue
			// label="mrn">12345</sourceValue> gives "12345", and for <a>x<b>y</b>z</a> it gives
			// "xy".
			for ( int i = index + 1; !event.isEndElement() && i < events.size(); i++ ) {
				event = events.get( i );
				if ( event.isCharacters() ) {
					text.append( event.asCharacters().getData() );
				}
			}
			return text.toString();
		}

		private String textForLabel( String label ) {
			if ( sourceValues == null ) {
				sourceValues = new HashMap< String, String >();
				for ( int index = 0; index < events.size(); index++ ) {
					// Jumps to the next sourceValue start, and the loop's increment then moves
					// past it. When none remains the index becomes size and the label lookup
					// returns null, ending the loop. A later sourceValue with the same label
					// overwrites an earlier one.
					index = indexForStartElement( "sourceValue", index );
					String current = labelFromSourceValue( index );
					if ( current != null ) {
						String value = allTextWithinElement( index );
						sourceValues.put( current, value );
					}
				}
			}
			return sourceValues.get( label );
		}

		private String labelFromSourceValue( int index ) {
			if ( index == events.size() ) {
				return null;
			}
			XMLEvent event = events.get( index );
			if ( !isStartOf( event, "sourceValue" ) ) {
				return null;
			}
			Attribute lab = event.asStartElement().getAttributeByName( new QName( "label" ) );
			if ( lab == null ) {
				return null;
			}
			return lab.getValue();
		}

		public void inspect() {
			// Called for its side effect of filling sourceValues
			textForLabel( "xkcd" );
			// sourceValues is not null here because the call above creates it.
			Collection< String > targets = sensitiveStrings( sourceValues );
			if ( targets == null || targets.isEmpty() ) {
				return;
			}
			// Only events from the first Data start onward are checked; without a Data element
			// nothing is scanned.
			for ( int index = indexForStartElement( "Data", 0 ); index < events.size(); index++ ) {
				XMLEvent event = events.get( index );
				if ( event.isCharacters() ) {
					for ( String target : targets ) {
						// One leak is recorded per matching target, so an event containing two
						// targets yields two leaks at the same index.
						checkContains( target, event.asCharacters().getData(), event, index );
					}
				}
				if ( event.isStartElement() ) {
					Iterator< Attribute > iter = event.asStartElement().getAttributes();
					while ( iter.hasNext() ) {
						Attribute attribute = iter.next();
						for ( String target : targets ) {
							checkContains( target, attribute.getValue(), attribute, index );
						}
					}
				}
			}
			if ( !leaks.isEmpty() ) {
				findSourceReference();
				// The record reference, when present, prefixes the log line in brackets.
				LOGGER.info( ( sourceRef.isEmpty() ? sourceRef : "[" + sourceRef + "]" )
						+ "Found " + leaks.size() + " leaks." );
			}
		}

		String findSourceReference() {
			// Reads sourceRef from the first Record start element; if it is absent, the previous
			// value (initially empty) is kept.
			int index = indexForStartElement( "Record", 0 );
			if ( index < events.size() ) {
				Attribute ref = events.get( index ).asStartElement()
						.getAttributeByName( new QName( "sourceRef" ) );
				if ( ref != null ) {
					sourceRef = ref.getValue();
				}
			}
			return sourceRef;
		}

		void fixLeaks() {
			if ( leaks.isEmpty() ) {
				return;
			}
			for ( PrivacyLeak leak : leaks ) {
				if ( leak.event.isCharacters() ) {
					// Reads the current event rather than leak.event, so several leaks at one
					// index are masked cumulatively.
					events.set( leak.index, factory.createCharacters( fixLeak( events.get(
							leak.index ).asCharacters().getData(), leak.sensitiveValue ) ) );
					leak.fixed = true;
					fixed++;
				}
				if ( leak.event.isAttribute() ) {
					fixLeakingAttribute( leak );
					leak.fixed = true;
					fixed++;
				}
			}
		}

		void fixLeakingAttribute( PrivacyLeak leak ) {
			// Rebuilds the start element from the current event, keeping earlier fixes at this
			// index; the masked attribute is appended after the others, so attribute order can
			// change.
			StartElement elt = events.get( leak.index ).asStartElement();
			Collection< Attribute > atts = new ArrayList< Attribute >();
			Iterator< Attribute > iter = elt.getAttributes();
			QName myName = attributeName( leak.event );
			Attribute me = null;
			while ( iter.hasNext() ) {
				Attribute a = iter.next();
				if ( a.getName().equals( myName ) ) {
					me = a;
				}
				else {
					atts.add( a );
				}
			}
			if ( me != null ) {
				atts.add( factory.createAttribute( me.getName(), fixLeak( me.getValue(),
						leak.sensitiveValue ) ) );
			}
			else {
				LOGGER.debug( "Strange... couldn't find attribute " + myName + " to fix" );
			}
			// Namespaces are carried over; if the attribute was not found, the element is
			// recreated with its attributes unchanged.
			events.set( leak.index, factory.createStartElement( elt.getName(), atts.iterator(),
					elt.getNamespaces() ) );
		}

		private QName attributeName( XMLEvent attributeEvent ) {
			if ( attributeEvent.isAttribute() ) {
				return ( (Attribute) attributeEvent ).getName();
			}
			return null;
		}

		private void insertIndicator() {
			String[] indicators = indicatorSourceValues( leaks.size(), fixed, leaks );
			if ( indicators == null ) {
				return;
			}
			int index = indexForStartElement( "Data", 0 );
			Attribute label = factory.createAttribute( new QName( "label" ), indicators[ 0 ] );
			StartElement sv = factory.createStartElement( new QName( "sourceValue" ),
					Collections.singletonList( label ).iterator(), null );
			Characters message = factory.createCharacters( indicators[ 1 ] );
			// Added at the same index in reverse, giving start, text and end before the Data
			// element, e.g. <sourceValue label="privacyViolation">3/3/0</sourceValue> with the
			// default label; with no Data element they are appended at the end.
			events.add( index, factory.createEndElement( new QName( "sourceValue" ), null ) );
			events.add( index, message );
			events.add( index, sv );

		}

		private PrivacyLeak checkContains( String target, String text, XMLEvent event, int index ) {
			if ( dataLeaksSensitiveInformation( text, target ) ) {
				return addLeak( target, index, event );
			}
			return null;
		}

		PrivacyLeak addLeak( String sensitive, int index, XMLEvent event ) {
			PrivacyLeak leak = new PrivacyLeak( index, event, sensitive );
			leaks.add( leak );
			return leak;
		}

		List< XMLEvent > events;
		Map< String, String > sourceValues;
		List< PrivacyLeak > leaks = new ArrayList< PrivacyLeak >();
		int fixed = 0;
		String sourceRef = "";
	}
}
