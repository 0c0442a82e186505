/*
 * Walks two XML files, bdii1.xml and bdii2.xml, from the directory given by the
 * xpathsearch.cachedir property, and prints their start and end elements. main opens a StAX event
 * reader on each file and uses readToNextElement to step each one to its next start or end
 * element. The two readers play the roles "descer" and "waiter". While both still have events,
 * main compares their current element names and, on some outcomes, swaps the roles and moves the
 * old descer event into evWaiter. Once one reader reaches the end of its document, the other is
 * drained and each of its elements is printed.
 */
package gov.velvetro.xpath2ldap.util;

import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
*  Merger walks two xml files presented as bdii output side by side
*  and prints their element events.
*/
public class Merger
{
    private static final QName prodName = new QName("product");
    private static final QName pidName = new QName("dn");
	
    protected static XMLInputFactory xml_input_factory;

    public static void main(String[] args)
    throws FileNotFoundException, XMLStreamException {
	// Set before XMLInputFactory.newInstance, so that the factory lookup picks this parser class.
	System.setProperty("javax.xml.stream.XMLInputFactory", 
	 		"com.bea.xml.stream.MXParserFactory");	

	XMLInputFactory ibdii = XMLInputFactory.newInstance();
	// The two files are bdii1.xml and bdii2.xml in the cache directory.
	String cachedir = System.getProperty("xpathsearch.cachedir", "/home/someuser/testing/cache");
	XMLEventReader reader1 = 
	    ibdii.createXMLEventReader(new FileReader(cachedir + "/bdii1.xml"));
	XMLEventReader reader2 = 
		ibdii.createXMLEventReader(new FileReader(cachedir + "/bdii2.xml"));

	XMLOutputFactory jbdii = XMLOutputFactory.newInstance();
	// Writes to System.out; it is closed once after the loop.
	XMLEventWriter writer = jbdii.createXMLEventWriter(System.out);

	XMLEventReader descer = reader1;
	XMLEventReader waiter = reader2;
	// Primes both readers with their first start or end element. readToNextElement ignores its
	// writer argument, so nothing reaches writer here.
	XMLEvent evDescer = readToNextElement(descer, writer, false);
	XMLEvent evWaiter = readToNextElement(waiter, writer, false);
	System.out.println("Descer:\t" + descer);
	System.out.println("Waiter:\t" + waiter);
	System.out.println();
	int prodWaiter=0;
	
	// The loop runs until both readers have reached END_DOCUMENT.
	for( int i=0; evDescer!=null || evWaiter!=null; i++) 
	{
		// Descer is exhausted: the waiter is advanced one element per pass and printed until it
		// also returns null, at which point the loop condition fails.
		if (evDescer == null) {
			evWaiter = readToNextElement(waiter, null, false);
			if( evWaiter == null)
				continue;
			int evType = evWaiter.getEventType();
	        switch (evType) {
		    case XMLStreamConstants.START_ELEMENT:
		    	String product = evWaiter.asStartElement().getName().getLocalPart();
		        System.out.println("Waiter:\t" + waiter + "\t" + evWaiter.asStartElement());
		    break;
	        case XMLStreamConstants.END_ELEMENT:
		    	product = evWaiter.asEndElement().getName().getLocalPart();
		        System.out.println("Waiter:\t" + waiter + "\t" + evWaiter.asEndElement());
			    break;
	        }
		    continue;
	    }
	    // Waiter is exhausted: descer is advanced and its element is printed, mirroring the branch
	    // above.
	    if (evWaiter == null) {
			evDescer = readToNextElement(descer, null, false);
			if( evDescer == null)
				continue;
			int evType = evDescer.getEventType();
	        switch (evType) {
		    case XMLStreamConstants.START_ELEMENT:
		    	String product = evDescer.asStartElement().getName().getLocalPart();
		        System.out.println("Descer:\t" + descer + "\t" + evDescer.asStartElement());
		    break;
	        case XMLStreamConstants.END_ELEMENT:
		    	product = evDescer.asEndElement().getName().getLocalPart();
		        System.out.println("Descer:\t" + descer + "\t" + evDescer.asEndElement());
			    break;
	        }
	    }
	    
	    // compare the element names of both readers and
	    // swap the readers depending on the result
	    
		int evTypeDescer = evDescer.getEventType();
		int evTypeWaiter = evWaiter.getEventType();
		
	    // waiter is at beginning component
	    String product; String prodD; String prodW=null;
	    // Dispatch on the waiter's event type first, then on the descer's.
	    switch (evTypeWaiter) {
	    case XMLStreamConstants.START_ELEMENT:
	    	prodW = evWaiter.asStartElement().getName().getLocalPart();
	        System.out.println("0Waiter:\t" + waiter + "\t" + evWaiter.asStartElement());
	        switch (evTypeDescer) {
		    case XMLStreamConstants.START_ELEMENT:
		    	prodD = evDescer.asStartElement().getName().getLocalPart();
		        System.out.println("0Descer:\t" + descer + "\t" + evDescer.asStartElement());		        
		        // Both are at start elements with different names, for example descer at <a> and
		        // waiter at <b>. The readers swap, evWaiter becomes <a>, and the new descer (the
		        // reader that was at <b>) steps past <b>. With equal names, only descer advances.
		        if( !prodD.equals(prodW) )
		        {
		        	XMLEventReader swapper = descer;
		    		descer = waiter;
		    		waiter = swapper;
		    		evWaiter = evDescer;
		    		prodWaiter = 1;
		        }	    		       	        	
		    	//remove component (up to and including start element)
		        evDescer = readToNextElement(descer, null, false);
		        continue;
	    	// Waiter is at a start element and descer at an end element: roles swap only when the
	    	// end tag's name equals the waiter's start tag name.
	    	case XMLStreamConstants.END_ELEMENT:	    	
	    		prodD = evDescer.asEndElement().getName().getLocalPart();
		        System.out.println("1Descer:\t" + descer + "\t" + evDescer.asEndElement());
		        if( prodD.equals(prodW))
		        {
		        	XMLEventReader swapper = descer;
		    		descer = waiter;
		    		waiter = swapper;
		    		evWaiter = evDescer;
		    		prodWaiter = 0;
		        }	    		       	        	
		        evDescer = readToNextElement(descer, null, false);
		        break;
	        }
	        break;
	    case XMLStreamConstants.END_ELEMENT:
	    	product = evWaiter.asEndElement().getName().getLocalPart();
		    System.out.println("0waiter:\t" + waiter + "\t" + evWaiter.asEndElement());
	        switch (evTypeDescer) {
	        case XMLStreamConstants.END_ELEMENT:
		    	prodD = evDescer.asEndElement().getName().getLocalPart();
		        System.out.println("0descer:\t" + descer + "\t" + evDescer.asEndElement());
		        // Both are at end elements: equal names swap the roles before descer advances.
		        if( prodD.equals(product))
		        {
		        	XMLEventReader swapper = descer;
		    		descer = waiter;
		    		waiter = swapper;
		    		evWaiter = evDescer;
		        }	    		       	        	
		        evDescer = readToNextElement(descer, null, false);
		        break;
		    // Descer opened a new element while waiter sits at an end tag, so only descer moves
		    // on.
		    case XMLStreamConstants.START_ELEMENT:
		    	product = evDescer.asStartElement().getName().getLocalPart();
		        System.out.println("1descer:\t" + descer + "\t" + evDescer.asStartElement());
		        evDescer = readToNextElement(descer, null, false);
		        break;
	        }
	        break;
	    }
	}
	writer.close();
	return;
    }

    /**
     * Skips every event other than start and end elements, such as text and comments. Returns null
     * at END_DOCUMENT. The writer and passThrough parameters are not read.
     */
    private static XMLEvent readToNextElement(XMLEventReader reader,
					      XMLEventWriter writer,
					      boolean passThrough)
	throws XMLStreamException {
	int i;
	for(i=0; ; i++)
	{   XMLEvent e = (XMLEvent) reader.next();
	    switch (e.getEventType()) {
		case  XMLStreamConstants.START_ELEMENT: return e;				
		case  XMLStreamConstants.END_ELEMENT: return e;	
		case  XMLStreamConstants.END_DOCUMENT: return null;	
	    }
	}
    }
	/**
	 * Reads exactly one event of any type, copies it to writer and flushes when a writer is given,
	 * and returns the event's string form.
	 */
	private static String readToNextEvent(XMLEventReader reader,
			XMLEventWriter writer, 
			boolean passThrough)
	throws XMLStreamException {
		XMLEvent n = reader.nextEvent();
		if (writer != null) {
			writer.add(n);
			writer.flush();
		}
		return n.toString();
	}
}
