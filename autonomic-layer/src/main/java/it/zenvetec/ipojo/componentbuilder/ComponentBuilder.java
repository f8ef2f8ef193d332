package it.zenvetec.ipojo.componentbuilder;

import it.zenvetec.ipojo.ikernel.IComponentBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.api.Dependency;
import org.apache.felix.ipojo.api.PrimitiveComponentType;
import org.apache.felix.ipojo.api.Property;
import org.apache.felix.ipojo.api.Service;
import org.apache.felix.ipojo.api.ServiceProperty;
import org.apache.felix.ipojo.metadata.Element;
import org.apache.felix.ipojo.xml.parser.ParseException;
import org.apache.felix.ipojo.xml.parser.SchemaResolver;
import org.apache.felix.ipojo.xml.parser.XMLMetadataParser;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class creates a user defined primitive component
 * from a description file.
 * It is an iPOJO component
 * 
 */

@Component
@Provides
public class ComponentBuilder implements IComponentBuilder, Pojo{
	/**
	 * Injected as a required service. warn, error and debug all log through it.
	 */
	@Requires private LogService logService;
	
	private boolean m_ignoreLocalXSD;
	private  Element[] m_metadata;
	private  PrimitiveComponentType component;  
	private int state;
	/**
	 * The service of the last provides element, which its property elements describe.
	 */
	private Service service;
	/**
	 * A file name is stored here, not a path.
	 */
	private String SCHEMA_URL;		//file name - not path	

	//========================================================================
	private  void __warn(String inString) {
		this.__getlogService().log(LogService.LOG_WARNING, inString);			
	}

	/**
	 * Logs and then always throws, so any call to error() ends the current operation. Statements
	 * after it in the same branch run only when error() is not called.
	 */
	private  void __error(String inString) throws Exception{
		this.__getlogService().log(LogService.LOG_ERROR, inString);			
		throw new Exception(inString);
	}
	
	private   void __debug(String inString) {
		this.__getlogService().log(LogService.LOG_DEBUG, inString);			
	}

	//=============================================== XMLMetadata
	/**
	 * Reads an XML file and parse it to build in memory the set of elements that are in the XML file.
	 * 
	 * @param metadataFile is the XML file
	 */
	private  void __parseXMLMetadata(File metadataFile) throws Exception{
		try {
			URL url=metadataFile.toURL();
			// Either branch leaves m_metadata set: an empty array here, or the parser's result in
			// the other branch.
			if (url == null) {
			    this.warn("Cannot find the metadata file : " + metadataFile.getAbsolutePath());
			    this.__setm_metadata(new Element[0]);
			} else {
				InputStream stream = url.openStream();
				this.parseXMLMetadata(stream);
			}
		} catch (MalformedURLException e) {
		    this.error("ComponentBuilder: Cannot open the metadata input stream from " + metadataFile.getAbsolutePath() + ": " + e.getMessage());
			this.__setm_metadata(null);
		} catch (IOException e) {
		    this.error("ComponentBuilder: Cannot open the metadata input stream: " + metadataFile.getAbsolutePath() + ": " + e.getMessage());
			this.__setm_metadata(null);
		} 
	}

	/**
	 * Reads an XML file and parse it to build in memory the set of elements that are in the XML file.
	 * 
	 * @param stream is the input stream includeing the XML definition
	 */
	private  void __parseXMLMetadata(InputStream stream) throws Exception{
		Element[] meta = null;
		try {
			XMLReader parser = XMLReaderFactory.createXMLReader();
			XMLMetadataParser handler = new XMLMetadataParser();
			parser.setContentHandler(handler);
			// Validation is switched on, including XML Schema validation, so the document is
			// checked against the schema given below.
			parser.setFeature("http://xml.org/sax/features/validation", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			// external entities are not resolved
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// core.xsd is looked up beside this class first. The fallback is a relative path,
			// resolved against the process working directory.
			URL jarResource = getClass().getResource("core.xsd");
			if (jarResource != null) {
				parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", jarResource.toExternalForm());
			} else {
				parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", "src/main/resource/core.xsd");
			}
			parser.setErrorHandler(handler);
			// The constructor sets m_ignoreLocalXSD to true, so by default no SchemaResolver is
			// installed.
			if (! this.__getm_ignoreLocalXSD() ) {
				parser.setEntityResolver(new SchemaResolver());
			}
			InputSource is = new InputSource(stream);
			parser.parse(is);
			// Every catch below calls error(), which throws. This line and the warning below are
			// therefore reached only after a parse that completes.
			meta = handler.getMetadata();
		} catch (IOException e) {
			this.error("ComponentBuilder: Cannot open the metadata input stream: " + e.getMessage());
		} catch (ParseException e) {
			this.error("ComponentBuilder: Parsing error when parsing the XML file: " + e.getMessage());
		} catch (SAXParseException e) {
			this.error("ComponentBuilder: Error during metadata parsing at line " +  e.getLineNumber() + " : " + e.getMessage());
		} catch (SAXException e) {
			this.error("ComponentBuilder: Parsing error when parsing (Sax Error) the XML file: " + e.getMessage());
		} finally {
			// closed whether the parse completes or fails
			stream.close();
		}
		// A parse that succeeds but yields no elements only logs a warning. The empty or null
		// result is still stored.
		if ((meta == null) || (meta.length == 0)) {
			this.warn("ComponentBuilder: Neither component types, nor instances in the metadata");
		}
		this.__setm_metadata(meta);
	}
	
	//============================================ to be revised

	/**
	 * This version expects an Element self-contained data type.
	 * The method uses the metadata enclosed into the Element only.
	 * In particular:
	 * 	1. attributes for components
	 *  2. callbacks
	 *  3. nexted services and injections
	 * 
	 * The nesting may be a problem!
	 * 
<!ELEMENT component (property|callback)*>
<!ELEMENT requires (callback)*>
<!ELEMENT provides (property|callback|syncfirst|asyncfirst)*>
<!ELEMENT properties (property)*>
<!ELEMENT controller (controller)*>
<!ELEMENT controller (controller)*>

<!ATTLIST component name CDATA imple:name_required>
<!ATTLIST component classname CDATA imple:javaclass_required>
<!ATTLIST component ipojo CDATA "1.0.0">

<!ATTLIST callback transition (validate|invalidate|bind|modified|unbind) "">
<!ATTLIST callback method CDATA imple:method_notrequired1>

<!ATTLIST requires field CDATA imple:field_notrequired1>
<!ATTLIST requires filter CDATA imple:ldap_filter_notrequired>
<!ATTLIST requires from CDATA imple:ldap_filter_notrequired>
<!ATTLIST requires nullable (true|false) "1">

<!ATTLIST provides interface CDATA #IMPLIED>

<!ATTLIST property name CDATA imple:name_notrequired_markers>
<!ATTLIST property field CDATA imple:field_notrequired2>
<!ATTLIST property type (string|int|integer|boolean|long|float|double|short|java.lang.String|String|java.lang.Long|byte|java.lang.Byte|java.lang.Boolean|java.lang.Double|java.lang.Float|java.lang.Integer|java.lang.Short|char|java.lang.Character) "string">
<!ATTLIST property value CDATA #IMPLIED>
<!ATTLIST property method CDATA imple:method_notrequired2>
	 * 
<!ATTLIST controller method CDATA imple:method_notrequired2>
<!ATTLIST controller field CDATA imple:field_notrequired2>
<!ATTLIST controller value CDATA BOOLEAN "true">
	 * 
	 *  These methods are expected to be called in a specific sequence during the creation
	 * of a PrimitiveComponentType object, corresponding to the element->subelement structure
	 * of the XML definition.
	 *  
	 * @param element
	 */
	private  void __build(Element element) throws Exception{
		String name=element.getName();
		
		// --------------------------------------------------- component 
		if( name.compareTo("component")==0 ){
			if( element.containsAttribute("name")) 
				this.__setcomponent(
					this.__getcomponent().setComponentTypeName( element.getAttribute("name") ) );
			// Without classname the build fails. By then any name attribute has already been
			// applied to the component.
			if( element.containsAttribute("classname")) 
				this.__setcomponent(
					this.__getcomponent().setClassName( element.getAttribute("classname") ) );
			else 
				this.error("ComponentBuilder: attribute " + "class" + " required in " + name);
			this.__setstate(1);
		}
		// --------------------------------------------------- requires/dependency 
		if( name.compareTo("requires")==0 ){
			if( ! element.containsAttribute("field"))
				this.error("ComponentBuilder: attribute " + "field" + " required in " + name);
			// Reached only when field is present, since a missing field throws in error().
			String field=element.getAttribute("field");
			Dependency dep= new Dependency();
			dep.setField(field);
			// The filter is optional; without it the dependency carries only the field.
			if( element.containsAttribute("filter"))			dep.setFilter(element.getAttribute("filter"));
			this.__setcomponent(this.__getcomponent().addDependency(dep));
			this.__setstate(2);
		}
		// --------------------------------------------------- provides/service 
		if( name.compareTo("provides")==0 ){
			Service s=new Service();
			this.service=s;
			this.__setcomponent(this.__getcomponent().addService(s));
			this.__setstate(3);
		}
		// ---------------------------------------------------properties -only a marker
		if( name.compareTo("properties")==0 ){
			this.__setstate(4);
		}

		// --------------------------------------------------- controller (not supported)
		if( name.compareTo("controller")==0 ){
			if( ! element.containsAttribute("field"))
				this.error("ComponentBuilder: attribute " + "field" + " required in " + name);
			element.getAttribute("field");
		}

		// --------------------------------------------------- propert(y/ies)
		if( name.compareTo("property")==0 ){
			// How a property is read depends on the last structural element seen. State 3 (after
			// provides) makes it a ServiceProperty of that provided service; state 4 (after
			// properties) makes it a component Property. In any other state it is ignored.
			if( this.__getstate()==3 ){
				ServiceProperty p=new ServiceProperty();
				if( element.containsAttribute("type")) 			p.setType(  element.getAttribute("type")  );
				if( element.containsAttribute("name")) 			p.setName(  element.getAttribute("name")  );		
				if( element.containsAttribute("field"))		   	p.setField(  element.getAttribute("field")  );
				if( element.containsAttribute("value"))   		p.setValue(  element.getAttribute("value")  );
				this.service.addProperty(p );
			}
			if( this.__getstate()==4 ){
				Property p=new Property();
				if( element.containsAttribute("name")) 			p.setName(  element.getAttribute("name")  );		
				if( element.containsAttribute("field"))		   	p.setField(  element.getAttribute("field")  );
				if( element.containsAttribute("value"))   		p.setValue(  element.getAttribute("value")  );
				if( element.containsAttribute("method"))   		p.setMethod(  element.getAttribute("method")  );
				this.__setcomponent(this.__getcomponent().addProperty(p ));
			}
		}
		// ---------------------------------------------------callback
		if( name.compareTo("callback")==0 ){
			// Only validate and invalidate transitions are applied. Any other transition only
			// moves the state to 5.
			this.__setstate(5);
			String transition    =element.getAttribute("transition");
			String method       =element.getAttribute("method");
			if( transition.compareTo("validate")==0 )			this.__setcomponent(this.__getcomponent().setValidateMethod(method));
			if( transition.compareTo("invalidate")==0 )		this.__setcomponent(this.__getcomponent().setInvalidateMethod(method));
		}
		// ----------------------------------------------------recursion: child traversal
		Element[] children=element.getElements();
		// Children are visited depth-first after the parent has set the state. The state is not
		// restored on return, so a later sibling inherits whatever state the last visited
		// descendant left behind. For example, a property placed after a callback sees state 5 and
		// is dropped.
		for( int i=0; i<children.length; i++)
			this.build( children[i]);
	}

	//==========================================================================
	//iPOJO instance manager support
	//==========================================================================
	private boolean __Fcomponent;
	private boolean __FlogService;
	private boolean __Fstate;
	private boolean __FSCHEMA_URL;
	private boolean __Fm_ignoreLocalXSD;
	private boolean __Fm_metadata;

	private boolean __Mcreate$org_osgi_framework_BundleContext$java_lang_String;
	private boolean __MparseXMLMetadata$java_io_File;
	private boolean __MparseXMLMetadata$java_io_InputStream;
	private boolean __Mwarn$java_lang_String;
	private boolean __Merror$java_lang_String;
	private boolean __Mdebug$java_lang_String;
	private boolean __Mbuild$org_apache_felix_ipojo_metadata_Element;

	private InstanceManager __IM; 
	

	//---------- constructor
	private ComponentBuilder(InstanceManager object){
		// This must run before the setters below, because each setter checks a flag that is only
		// set here.
		this._setInstanceManager(object);

		//--------------- Upper level Constructor
		this.__setm_metadata(new Element[0]);
		this.__setm_ignoreLocalXSD(true);
		this.__setSCHEMA_URL("core.xsd");

	}
	
	/**
	 * A null manager, as passed by the public no-argument constructor, leaves every flag false.
	 * All accessors then read and write the plain fields.
	 */
	private void _setInstanceManager(InstanceManager im){
		if(im != null){
			this.__IM = im;

			// Each flag records whether the manager handles that field. If it does, reads and
			// writes go through onGet and onSet, and the Java field itself is not updated.
			Set memberNames = this.__IM.getRegistredFields();
			if(memberNames != null){
				if(memberNames.contains("component"))
					this.__Fcomponent = true;
				if(memberNames.contains("logService"))
					this.__FlogService = true;
				if(memberNames.contains("state"))
					this.__Fstate = true;
				if(memberNames.contains("SCHEMA_URL"))
					this.__FSCHEMA_URL = true;
				if(memberNames.contains("m_ignoreLocalXSD"))
					this.__Fm_ignoreLocalXSD = true;
				if(memberNames.contains("m_metadata"))
					this.__Fm_metadata = true;
			}

			memberNames = this.__IM.getRegistredMethods();
			if(memberNames != null){
				// Registered method names encode parameter types joined by '$', which keeps the
				// two parseXMLMetadata overloads apart.
				if(memberNames.contains("create$org_osgi_framework_BundleContext$java_lang_String"))
					this.__Mcreate$org_osgi_framework_BundleContext$java_lang_String = true;
				if(memberNames.contains("parseXMLMetadata$java_io_File"))
					this.__MparseXMLMetadata$java_io_File = true;
				if(memberNames.contains("parseXMLMetadata$java_io_InputStream"))
					this.__MparseXMLMetadata$java_io_InputStream = true;
				if(memberNames.contains("warn$java_lang_String"))
					this.__Mwarn$java_lang_String = true;
				if(memberNames.contains("error$java_lang_String"))
					this.__Merror$java_lang_String = true;
				if(memberNames.contains("debug$java_lang_String"))
					this.__Mdebug$java_lang_String = true;
				if(memberNames.contains("build$org_apache_felix_ipojo_metadata_Element"))
					this.__Mbuild$org_apache_felix_ipojo_metadata_Element = true;
			}
		}
	}

	//---------- methods
	private void build(Element e) throws Exception{
		// When the instance manager registered this method, it is told of entry, exit and any
		// failure around the real work. Otherwise the work runs directly. After onError the
		// throwable is rethrown, so the caller still sees the failure.
		if(!this.__Mbuild$org_apache_felix_ipojo_metadata_Element){
			__build(e);
		} else {
			try{
				this.__IM.onEntry(this, "build$org_apache_felix_ipojo_metadata_Element", new Object[]{e});
				__build(e);
				this.__IM.onExit(this, "build$org_apache_felix_ipojo_metadata_Element", null);
			}catch(Throwable ___t){
				this.__IM.onError(this, "build$org_apache_felix_ipojo_metadata_Element", ___t);
				throw ___t;
			}
		}
	}

	private void debug(String str){
		if(!this.__Mdebug$java_lang_String){
			__debug(str);
		} else {
			try{
				this.__IM.onEntry(this, "debug$java_lang_String", new Object[]{str});
				__debug(str);
				this.__IM.onExit(this, "debug$java_lang_String", null);
			}catch(Throwable ___t){
				this.__IM.onError(this, "debug$java_lang_String", ___t);
				throw ___t;
			}
		}
	}

	private void error(String msg) throws Exception{
		if(!this.__Merror$java_lang_String){
			__error(msg);
		} else {
			try{
				this.__IM.onEntry(this, "error$java_lang_String", new Object[]{msg});
				__error(msg);
				this.__IM.onExit(this, "error$java_lang_String", null);
			}catch(Throwable ___t){
				this.__IM.onError(this, "error$java_lang_String", ___t);
				throw ___t;
			}
		}
	}

	private void parseXMLMetadata(File f) throws Exception{
		if(!this.__MparseXMLMetadata$java_io_File){
			__parseXMLMetadata(f);
		} else {
			try{
				this.__IM.onEntry(this, "parseXMLMetadata$java_io_File", new Object[]{f});
				__parseXMLMetadata(f);
				this.__IM.onExit(this, "parseXMLMetadata$java_io_File", null);
			}catch(Throwable ___t){
				this.__IM.onError(this, "parseXMLMetadata$java_io_File", ___t);
				throw ___t;
			}
		}
	}

	private void parseXMLMetadata(InputStream stream) throws Exception{
		if(!this.__MparseXMLMetadata$java_io_InputStream){
			__parseXMLMetadata(stream);
		} else {
			try{
				this.__IM.onEntry(this, "parseXMLMetadata$java_io_InputStream", new Object[]{stream});
				__parseXMLMetadata(stream);
				this.__IM.onExit(this, "parseXMLMetadata$java_io_InputStream", null);
			}catch(Throwable ___t){
				this.__IM.onError(this, "parseXMLMetadata$java_io_InputStream", ___t);
				throw ___t;
			}
		}
	}

	private void warn(String str){
		if(!this.__Mwarn$java_lang_String){
			__warn(str);
		} else {
			try{
				this.__IM.onEntry(this, "warn$java_lang_String", new Object[]{str});
				__warn(str);
				this.__IM.onExit(this, "warn$java_lang_String", null);
			}catch(Throwable ___t){
				this.__IM.onError(this, "warn$java_lang_String", ___t);
				throw ___t;
			}
		}
	}

	//---------- getters
	String __getSCHEMA_URL(){
		// When the field is managed, the value comes from the instance manager, not from the Java
		// field.
		if(!this.__FSCHEMA_URL)
			return this.SCHEMA_URL;
		else
			return ((String) this.__IM.onGet(this, "SCHEMA_URL"));
	}

	PrimitiveComponentType __getcomponent(){
		if(!this.__Fcomponent)
			return this.component;
		else
			return ((PrimitiveComponentType) this.__IM.onGet(this, "component"));
	}

	LogService __getlogService(){
		if(!this.__FlogService)
			return this.logService;
		else
			return ((LogService) this.__IM.onGet(this, "logService"));
	}

	/**
	 * Unboxing the managed value throws NullPointerException if onGet returns null.
	 */
	boolean __getm_ignoreLocalXSD(){
		if(!this.__Fm_ignoreLocalXSD)
			return this.m_ignoreLocalXSD;
		else
			return ((Boolean) this.__IM.onGet(this, "m_ignoreLocalXSD")).booleanValue();
	}

	Element[] __getm_metadata(){
		if(!this.__Fm_metadata)
			return this.m_metadata;
		else
			return ((Element[]) this.__IM.onGet(this, "m_metadata"));
	}

	/**
	 * Unboxing the managed value throws NullPointerException if onGet returns null.
	 */
	int __getstate(){
		if(!this.__Fstate)
			return this.state;
		else
			return ((Integer) this.__IM.onGet(this, "state")).intValue();
	}

	//---------- setters
	void __setSCHEMA_URL(String SCHEMA_URL){
		if(!this.__FSCHEMA_URL)
			this.SCHEMA_URL = SCHEMA_URL;
		else
			this.__IM.onSet(this, "SCHEMA_URL", SCHEMA_URL);
	}

	void __setcomponent(PrimitiveComponentType component){
		if(!this.__Fcomponent)
			this.component = component;
		else
			this.__IM.onSet(this, "component", component);
	}

	void __setlogService(LogService logService){
		if(!this.__FlogService)
			this.logService = logService;
		else
			this.__IM.onSet(this, "logService", logService);
	}

	/**
	 * The managed path stores a boxed Boolean because onSet takes an Object.
	 */
	void __setm_ignoreLocalXSD(boolean m_ignoreLocalXSD){
		if(!this.__Fm_ignoreLocalXSD)
			this.m_ignoreLocalXSD = m_ignoreLocalXSD;
		else
			this.__IM.onSet(this, "m_ignoreLocalXSD", new Boolean(m_ignoreLocalXSD));
	}

	void __setm_metadata(Element[] m_metadata){
		if(!this.__Fm_metadata)
			this.m_metadata = m_metadata;
		else
			this.__IM.onSet(this, "m_metadata", m_metadata);
	}

	/**
	 * The managed path stores a boxed Integer because onSet takes an Object.
	 */
	void __setstate(int state){
		if(!this.__Fstate)
			this.state = state;
		else
			this.__IM.onSet(this, "state", new Integer(state));
	}

	//constructor with null arg
	public ComponentBuilder(){ 
		this(null); 
	}

	//the inner form of create
	private PrimitiveComponentType __create(BundleContext ctx, String fileName) throws Exception{
		// Parsing replaces m_metadata. The null check below stops creation before a component is
		// built from missing metadata.
		this.parseXMLMetadata(new File(fileName));

		if( this.__getm_metadata()==null) this.error("ComponentBuilder.create: m_metadata == null");		 
		// A fresh component type is created on every call, so a second create does not extend the
		// previous one.
		this.__setcomponent(new PrimitiveComponentType());		 
		// The bundle context is set before any element is built.
		this.__getcomponent().setBundleContext(ctx) ;

		// Each top-level element is built in document order. An empty array builds nothing and
		// returns a type with none of its attributes set.
		for( int i=0; i<this.__getm_metadata().length; i++) this.build( this.__getm_metadata()[i] );

		this.debug("ComponentBuilder: created PrimitiveComponentType with Factory " +
				this.__getcomponent().getFactory().getName() );

		return this.__getcomponent();
	}

	/**
	 * @param fileName is the name of the metadata XML file describing the component
	 */
	public PrimitiveComponentType create(BundleContext ctx, String fileName) throws Exception{
		PrimitiveComponentType type;
		if(!this.__Mcreate$org_osgi_framework_BundleContext$java_lang_String){
			type = __create(ctx, fileName);
		} else {
			try{
				this.__IM.onEntry(this, "create$org_osgi_framework_BundleContext$java_lang_String", new Object[]{ctx, fileName});
				type = __create(ctx, fileName);
				// The created type is passed to onExit as the method's result.
				this.__IM.onExit(this, "create$org_osgi_framework_BundleContext$java_lang_String", type);
			}catch(Throwable ___t){
				this.__IM.onError(this, "create$org_osgi_framework_BundleContext$java_lang_String", ___t);
				throw ___t;
			}
		}
		return type;
	}

	/**
	 * This is the instance manager, which is null when the object was built with the no-argument
	 * constructor.
	 */
	public ComponentInstance getComponentInstance(){
		return this.__IM;
	}

}
