/*
 * Builds the wizard page where a Kafka endpoint's topic, partition, consumer group, read strategy,
 * polling and payload/header choices are set, and writes those choices into the shared
 * AdapterPluginContext. getPageEditFields assembles the field list from values already stored in
 * the context. getUpdatedEditPages reacts to a single changed field by rebuilding parts of that
 * list in place and updating the context. updateBackEndModel commits the final field values and
 * turns the message structure and headers pages on or off, while validatePage checks the topic and
 * numeric entries. Field order matters: several fields are placed after a named anchor field, so
 * the anchor must already be in the list when they are added.
 */
package oracle.cloud.adapter.kafka.common.pages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.adapter.kafka.common.l10n.KafkaCloudText;
import oracle.cloud.adapter.kafka.common.util.KafkaAdapterConstants;
import oracle.cloud.adapter.kafka.common.util.KafkaAdapterUtil;
import oracle.cloud.adapter.kafka.common.util.KafkaPropertiesReader;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterException;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterPageState;
import oracle.tip.tools.adapters.cloud.api.ICloudAdapterPage;
import oracle.tip.tools.adapters.cloud.impl.AbstractCloudAdapterPage;
import oracle.tip.tools.adapters.cloud.utils.CloudAdapterUtils;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;
import oracle.tip.tools.presentation.uiobjects.sdk.EditField;
import oracle.tip.tools.presentation.uiobjects.sdk.IGroupObject;
import oracle.tip.tools.presentation.uiobjects.sdk.ILabelObject;
import oracle.tip.tools.presentation.uiobjects.sdk.ILinkObject;
import oracle.tip.tools.presentation.uiobjects.sdk.IPopupDialog;
import oracle.tip.tools.presentation.uiobjects.sdk.ISelectItem;
import oracle.tip.tools.presentation.uiobjects.sdk.LinkObject;
import oracle.tip.tools.presentation.uiobjects.sdk.TextAreaObject;
import oracle.tip.tools.presentation.uiobjects.sdk.UIError;
import oracle.tip.tools.presentation.uiobjects.sdk.UIFactory;
import oracle.tip.tools.presentation.uiobjects.sdk.UIObject;

/**
 * Configuration page whose whole state outside the current field list lives in the plugin context,
 * keyed by strings such as "Topic", "Partition", "ConsumeStrategy" and "OPERATION".
 */
public class KafkaConfigPage extends AbstractCloudAdapterPage {

    /**
     * Shared with the child advanced options page and read on every call, so values written here
     * by one method are seen by the next wizard callback.
     */
    private AdapterPluginContext adapterPluginContext;
    
    public KafkaConfigPage(AdapterPluginContext adapterPluginContext) {
        super();
        this.adapterPluginContext = adapterPluginContext;
    }

    @Override
    public String getPageId() {
        // Also used as the key for every error in validatePage, so all validation errors are filed
        // under this id.
        return "ConfigurePageId";
    }

    @Override
    public String getHelpId() {
    	return "ICKAF-GUID-E2FD84BB-D7D7-4027-879F-78B2782A6BC5";
    }

    @Override
    public String getPageName() {
        // Each page text is looked up through getText, so it follows the context's locale and
        // plugin id.
        return getText("config.page.name");
    }

    @Override
    public String getPageTitle() {
        return getText("config.page.title");
    }

    @Override
    public String getWelcomeText() {
        return getText("config.page.text");
    }

    @Override
    public LinkedList<EditField> getPageEditFields() throws CloudAdapterException {
        LinkedList<EditField> pageFields = new LinkedList<EditField>();
        try {
        	// A null operation makes the switch below throw NullPointerException, which the catch
        	// block turns into error 001.
        	String operation = (String) adapterPluginContext.getContextObject("OPERATION");
        	String topic = (String) adapterPluginContext.getContextObject("Topic");
            String partition = (String) adapterPluginContext.getContextObject("Partition");
            createTopicsAndPartition(pageFields, topic, partition);
            
            String consumeStrategy = (String) adapterPluginContext.getContextObject("ConsumeStrategy");
            String maxPollRecords = (String) adapterPluginContext.getContextObject("MaxRecords");
            String pollFrequency = (String) adapterPluginContext.getContextObject("PollFrequency");
            String groupId = (String) adapterPluginContext.getContextObject("GroupId");
            
            Object reEditObj = adapterPluginContext.getContextObject("UIReEntrantMode");
            // A missing re-entrant flag counts as false, so a fresh wizard run is assumed.
            boolean reEdit = reEditObj != null && (Boolean) reEditObj;
            
			// Only "Consume" and "Receive" get group, strategy, polling and row-limit fields; any
			// other operation goes straight to the payload section.
			switch (operation) {
				case "Consume":
					createGroupId(pageFields, groupId);
					// In re-entrant mode the strategy select is left off, which is why MaxRecords
					// then anchors on GroupId instead of Strategy.
					if(!reEdit){
						createReadStrategy(pageFields, consumeStrategy, false);
					}
					createMaxRows(pageFields, maxPollRecords, reEdit ? "GroupId" : "Strategy");
					break;
				case "Receive":
					createGroupId(pageFields, groupId);
					// PollFrequency goes right after GroupId, and MaxRecords after it, giving the
					// order GroupId, PollFrequency, MaxRecords.
					createPollingFrequency(pageFields, pollFrequency, "GroupId");
					createMaxRows(pageFields, maxPollRecords, "PollFrequency");
					break;
			}
					
			String payloadConfirmation = (String) adapterPluginContext.getContextObject("PayloadConfirmation");
			// From here on fields are appended to the end of the list, so these three sections
			// always follow the operation-specific fields.
			createPayloadConfirmation(pageFields, payloadConfirmation);

			String headersConfirmation = (String) adapterPluginContext.getContextObject("HeadersConfirmation");
			createHeadersConfirmation(pageFields, headersConfirmation);
			
			createAdvancedConfiguration(pageFields);
            
            return pageFields;
        } catch (Exception ex) {
            
        	// Any failure while building the page, including topic or partition lookups, is
        	// reported as code 001 with the localized prefix for that code.
        	String eCode = "001";
        	String eMsg = getText("config.page.error."+eCode);
        	ErrorDetail err;
        	// Concatenating the exception gives its toString, which includes the class name as
        	// well as the message, so the text match below sees both.
        	String errorMessage = ""+ex;
			// For the "ocistreaming" plugin, an exception whose text contains the localized
			// error.string6 text is shown with the display.error6 text instead of the raw
			// exception message.
			if(adapterPluginContext.getPluginID().equals("ocistreaming") && 
				(errorMessage.contains( getText("error.string6") )) ){
				err = new ErrorDetail(eMsg+"\n"+getText("display.error6"), eCode, ex);
			}
        	else
        		err = new ErrorDetail(eMsg+"\n"+ex.getMessage(), eCode, ex);      	
        	throw new CloudAdapterException(err);  
        }
    }
    
    /**
     * Builds the topic select and a "PGroup" group holding the partition select, then a separator.
     * When called again with an existing list, createOrUpdateField replaces each field where it
     * stands, so the positions of Topic, PGroup and TPSeperator are kept.
     */
    private void createTopicsAndPartition(LinkedList<EditField> pageFields, String selectedTopic, String selectedPartition) throws Exception {
    	LinkedList<EditField> partitionGroupFields = new LinkedList<EditField>();
        String label = getText("config.topic.label");
        String help = getText("config.topic.help");
        String filterText = getText("config.topic.filter.text");
        
        UIObject uiObj;
        
        String operation = (String) adapterPluginContext.getContextObject("OPERATION");
        
        // Topics come from the broker through the utility; a null list gives a select holding only
        // the "--Select--" placeholder.
        List<String> topicsList = KafkaAdapterUtil.getTopics(adapterPluginContext);
        String[] topicsValues = (null != topicsList) ? topicsList.toArray(new String[topicsList.size()]) : new String[] {"--Select--"};
        
        // The topic names serve as both the option values and the option labels, and the stored
        // topic is preselected.
        uiObj = UIFactory.createSelectObject(topicsValues, topicsValues, selectedTopic, 3, Boolean.TRUE, Boolean.TRUE, filterText);

        createOrUpdateField(pageFields, "Topic", label, null, true, false, uiObj, EditField.LabelFieldLayout.TWO_ROW_LAYOUT, help, EditField.LabelFieldAlignment.LEFT_LEFT); 
                
        // The partition select is built only once a real topic is chosen and the operation is not
        // "ConsumeByOffset"; otherwise the group below stays empty.
        if(null != selectedTopic && !"--Select--".equals(selectedTopic)) {
        	if(!"ConsumeByOffset".equals(operation)){
        		
        		label = getText("config.partition.label");
        		help = getText("config.partition.help");
        		filterText = getText("config.partition.filter.text");
        		
        		// An empty topic name skips the partition lookup, so the select falls back to
        		// "--Default--"; a null partition list does the same.
        		List<String> partitionsList =  (null != selectedTopic && !"".equals(selectedTopic)) ? KafkaAdapterUtil.getPartitions(adapterPluginContext, selectedTopic) : null;
        		String [] partitionValues = (null != partitionsList) ? partitionsList.toArray(new String[partitionsList.size()]) : new String[] {"--Default--"};
        		
        		// Preselects the stored partition, else the first entry: partitions ["0","1","2"]
        		// with nothing stored preselect "0".
        		uiObj = UIFactory.createSelectObject(partitionValues, partitionValues, 
        				(null != selectedPartition ? selectedPartition : partitionValues[0]), 3, Boolean.TRUE, Boolean.TRUE, filterText);
        		// The partition field goes into the group's own list, not the page list, which is
        		// why the Partition branch of getUpdatedEditPages reads it from "PGroup".
        		createOrUpdateField(partitionGroupFields, "Partition", label, null, true, false, uiObj, EditField.LabelFieldLayout.TWO_ROW_LAYOUT, help, EditField.LabelFieldAlignment.LEFT_LEFT);
            }
        }

        // An empty border set is passed, so the group is created with no borders.
        Set<IGroupObject.GroupBorder> borders = new HashSet<IGroupObject.GroupBorder>();
        IGroupObject partitionGroup = UIFactory.createGroupObject(partitionGroupFields, borders);
        // "PGroup" is always on the page, even when empty, so later lookups of the group object
        // find it.
        createOrUpdateField(pageFields, "PGroup" , null, null, false, false, partitionGroup, EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
        // "TPSeperator" is the anchor createGroupId inserts after.
        createOrUpdateField(pageFields, "TPSeperator" , null, null, false, false, UIFactory.createSeparatorObject(), EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
    }
    
    /**
     * Adds a message key text box right after the field named "Partition" in the given list,
     * starting empty when no key is stored.
     */
    private void createMessageKey(LinkedList<EditField> pageFields, String messageKey) throws Exception {
        String label = getText("config.message.key.label");
        String help = getText("config.message.key.help");

          
        UIObject uiObj = UIFactory.createTextBox((null != messageKey ? messageKey : ""));
        insertOrUpdateFieldAfterAnotherField(pageFields, "Partition", "Key", label, null, true, false, uiObj, EditField.LabelFieldLayout.ONE_ROW_LAYOUT, help, EditField.LabelFieldAlignment.LEFT_LEFT);
    }

    /**
     * Appends an optional client id text box at the end of the list, starting empty when none is
     * stored.
     */
    private void createClientId(LinkedList<EditField> pageFields, String selectedClientId) throws Exception {
        String label = getText("config.clientid.label");
        String help = getText("config.clientid.help");
        
        UIObject uiObj = UIFactory.createTextBox((null != selectedClientId ? selectedClientId : ""));

        createOrUpdateField(pageFields, "ClientId", label, null, false, false, uiObj, EditField.LabelFieldLayout.ONE_ROW_LAYOUT, help, EditField.LabelFieldAlignment.LEFT_LEFT);
    }
    
    /**
     * Required group id box placed right after "TPSeperator", starting empty when no group id is
     * stored.
     */
    private void createGroupId(LinkedList<EditField> pageFields, String selectedGroupId) throws Exception {
        String label = getText("config.groupid.label");
        String help = getText("config.groupid.help");
        
        UIObject uiObj = UIFactory.createTextBox((null != selectedGroupId ? selectedGroupId : ""));

        insertOrUpdateFieldAfterAnotherField(pageFields, "TPSeperator", "GroupId", label, null, true, false, uiObj, EditField.LabelFieldLayout.ONE_ROW_LAYOUT, help, EditField.LabelFieldAlignment.LEFT_LEFT);
    }
    
    /**
     * Builds a two-option strategy select whose first option is always index 0 and whose second
     * option depends on mode. First visit: index 1. Re-entrant without reset: index 2. Reset:
     * index 3, whatever the mode. In re-entrant mode, when the second option is selected, it also
     * adds a popup dialog offering the alternative choice.
     */
    private void createReadStrategy(LinkedList<EditField> pageFields, String selectedStrategy, boolean reset) throws Exception { 
        String label = getText("config.strategy.label");
        String help = getText("config.strategy.help");  
                
        // The re-entrant flag is read again here because this method is also called from
        // getUpdatedEditPages, which has no flag of its own.
        Object reEditObj = adapterPluginContext.getContextObject("UIReEntrantMode");
        boolean reEdit = reEditObj != null && (Boolean)reEditObj;
        
        // Row 0 holds the localized labels and row 1 the matching constants, chosen by the same
        // condition so each label stays paired with its value.
        String [][] strategy = new String [][] {{
        	getText(KafkaCloudText.CONFIG_PAGE_STRATEGIES_LABEL[0]), 
        	reEdit && !reset ? getText(KafkaCloudText.CONFIG_PAGE_STRATEGIES_LABEL[2]) : (reset ? getText(KafkaCloudText.CONFIG_PAGE_STRATEGIES_LABEL[3]) : getText(KafkaCloudText.CONFIG_PAGE_STRATEGIES_LABEL[1])) 
        },{
        	KafkaAdapterConstants.CONSUME_STRATEGIES[0], 
        	reEdit && !reset ? KafkaAdapterConstants.CONSUME_STRATEGIES[2] : (reset ? KafkaAdapterConstants.CONSUME_STRATEGIES[3] : KafkaAdapterConstants.CONSUME_STRATEGIES[1])
        }};
                
        // With no strategy stored, the index 0 constant is preselected.
        UIObject uiObj = UIFactory.createSelectObject(strategy[1], strategy[0], (null == selectedStrategy ? strategy[1][0] : selectedStrategy), 1, true);  
        insertOrUpdateFieldAfterAnotherField(pageFields, "GroupId", "Strategy", label, null, true, false, uiObj, EditField.LabelFieldLayout.TWO_ROW_LAYOUT, help, EditField.LabelFieldAlignment.LEFT_LEFT);
 
        // The map is built after the insert, so it reflects the Strategy field just added and any
        // dialog already on the page.
        Map<String, UIObject> objMap = EditField.getObjectMap(pageFields.toArray(new EditField[pageFields.size()]));
        
        // The dialog check keeps a second call, such as one from the Ok handler, from adding a
        // duplicate popup.
        if(reEdit && null == objMap.get("StrategyTimestampSampleDialogue") && null != selectedStrategy && strategy[1][1].equals(selectedStrategy)){
        	//create dialog box only when the second strategy option is selected and dialog box is not created yet.
        	label = getText("config.strategy.timestamp.sample.link.label");
    		UIObject linkObj = ILinkObject.Factory.createLinkObject(label, null, ILinkObject.LinkPosition.LEFT);
            EditField dialogLaunchField = UIFactory.createEditField("StrategyTimestampSampleLaunch", label, null, linkObj);
            
            LinkedList<EditField> dialogFields = new LinkedList<EditField>();
            // The strategy help text is reused as the read-only explanation shown inside the
            // dialog.
            TextAreaObject textAreaObj = UIFactory.createTextArea(help, 90, 2, true);        
            dialogFields.add(UIFactory.createEditField("StrategyTimestampSampleHelp", null, null, false, true, textAreaObj));            
            List<ISelectItem> sampleItems = new ArrayList<ISelectItem>();
            // Inside this block the re-entrant flag is always true, so the first item is index 2
            // normally and index 1 after a reset; the second item is always index 3.
            sampleItems.add(UIFactory.createSelectItem(reEdit && !reset ? getText(KafkaCloudText.CONFIG_PAGE_STRATEGIES_LABEL[2]) : getText(KafkaCloudText.CONFIG_PAGE_STRATEGIES_LABEL[1]),reEdit && !reset ? KafkaAdapterConstants.CONSUME_STRATEGIES[2] : KafkaAdapterConstants.CONSUME_STRATEGIES[1]));
            sampleItems.add(UIFactory.createSelectItem(getText(KafkaCloudText.CONFIG_PAGE_STRATEGIES_LABEL[3]),KafkaAdapterConstants.CONSUME_STRATEGIES[3]));
            
            // The link object created above is handed to the select, tying the dialog's choice
            // list to the launch link.
            UIObject sampleItemsDialogBox = UIFactory.createSelectObject(sampleItems, false, "", null, false, false, "", linkObj, "width:450px");
            EditField dialogField = UIFactory.createEditField("StrategyTimestampSample", null, null, sampleItemsDialogBox);
            dialogFields.add(dialogField);
            
            // The field name "Ok" is what getUpdatedEditPages dispatches on to apply the dialog's
            // choice.
            EditField okField = UIFactory.createEditField("Ok", "", "", true, false, UIFactory.createButtonObject(true, "Ok"), EditField.LabelFieldLayout.ONE_ROW_LAYOUT);
            EditField cancelField = UIFactory.createEditField("Cancel", "", "", true, false, UIFactory.createButtonObject(true, "Cancel"), EditField.LabelFieldLayout.ONE_ROW_LAYOUT);
            
            label = getText("config.strategy.timestamp.popup.label");
            IPopupDialog popUpObj = IPopupDialog.Factory.createPopupDialogObject(dialogLaunchField, dialogFields, okField, cancelField, label, false, 0, IPopupDialog.Alignment.CENTER);
            
            // The dialog is inserted right after Strategy under the name that the check above and
            // the Ok handler look up.
            insertOrUpdateFieldAfterAnotherField(pageFields, "Strategy", "StrategyTimestampSampleDialogue", null, "", false, false, popUpObj, EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
        }
    }
    
    /**
     * Polling frequency box placed after the given anchor; with nothing stored it starts at "10".
     */
    private void createPollingFrequency(LinkedList<EditField> pageFields, String selectedPollFrequency, String anotherFieldName) throws Exception {
        String label = getText("config.poll.frequency.label");
        String help = getText("config.poll.frequency.help");
        
        UIObject uiObj = UIFactory.createTextBox((null != selectedPollFrequency ? selectedPollFrequency : "10"), 20);

        insertOrUpdateFieldAfterAnotherField(pageFields, anotherFieldName, "PollFrequency", label, null, true, false, uiObj, EditField.LabelFieldLayout.ONE_ROW_LAYOUT, help, EditField.LabelFieldAlignment.LEFT_LEFT);
    }
    
    /**
     * Optional row-limit box placed after the given anchor; it starts empty when nothing is
     * stored, and validatePage accepts an empty value.
     */
    private void createMaxRows(LinkedList<EditField> pageFields, String selectedMaxRows, String anotherFieldName) throws Exception {
        String label = getText("config.max.rows.label");
        String help = getText("config.max.rows.help");
        
        UIObject uiObj = UIFactory.createTextBox((null != selectedMaxRows ? selectedMaxRows : ""), 20);

        insertOrUpdateFieldAfterAnotherField(pageFields, anotherFieldName, "MaxRecords", label, null, false, false, uiObj, EditField.LabelFieldLayout.TWO_ROW_LAYOUT, help, EditField.LabelFieldAlignment.LEFT_LEFT);
    }
    
    /**
     * Appends a separator, a read-only explanation and a yes/no select. The options are localized
     * texts, so every later check compares against getText("config.yes.label") rather than a fixed
     * string.
     */
    private void createPayloadConfirmation(LinkedList<EditField> pageFields, String selectedPayloadConfirmation) {
    	
    	createOrUpdateField(pageFields, "ConfigSeperator" , null, null, false, false, UIFactory.createSeparatorObject(), EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);

    	String text = getText("config.payload.confirmation.text");
    	createOrUpdateField(pageFields, "PayloadText", null, null, false, true, new TextAreaObject(text, 115, 3, true), EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT); 
    	
        String label = getText("config.payload.confirmation.label");        
        String [] payloadConfirmationValues = new String[] {getText("config.yes.label"), getText("config.no.label")};
        // With no stored choice the payload select defaults to the yes label.
        UIObject uiObj = UIFactory.createSelectObject(payloadConfirmationValues, payloadConfirmationValues, (null != selectedPayloadConfirmation ? selectedPayloadConfirmation : getText("config.yes.label")), 2, Boolean.TRUE);  

        createOrUpdateField(pageFields, "PayloadConfirmation", label, null, true, false, uiObj, EditField.LabelFieldLayout.TWO_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
    }
    
    /**
     * Same layout as the payload section, but for headers, with a one-line explanation.
     */
    private void createHeadersConfirmation(LinkedList<EditField> pageFields, String selectedHeadersConfirmation) {
    	
    	createOrUpdateField(pageFields, "StructureSeperator" , null, null, false, false, UIFactory.createSeparatorObject(), EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);

    	String text = getText("config.headers.confirmation.text");
    	createOrUpdateField(pageFields, "HeadersText", null, null, false, true, new TextAreaObject(text, 115, 1, true), EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
        
        String label = getText("config.headers.confirmation.label");        
        String [] headersConfirmationValues = new String[] {getText("config.yes.label"), getText("config.no.label")};
        // With no stored choice the headers select defaults to the no label, unlike the payload
        // select.
        UIObject uiObj = UIFactory.createSelectObject(headersConfirmationValues, headersConfirmationValues, (null != selectedHeadersConfirmation ? selectedHeadersConfirmation : getText("config.no.label")), 2, Boolean.TRUE);  
        
        createOrUpdateField(pageFields, "HeadersConfirmation", label, null, true, false, uiObj, EditField.LabelFieldLayout.TWO_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
    }

    /**
     * Appends a separator, a heading label and an edit link named "AdvancedOptions"; changing that
     * link reaches the navigation branch of getUpdatedEditPages.
     */
    private void createAdvancedConfiguration(LinkedList<EditField> pageFields) {
    	
    	createOrUpdateField(pageFields, "HeadersSeperator" , null, null, false, false, UIFactory.createSeparatorObject(), EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
    	
    	UIObject advancedOptionsButtonObj = new LinkObject(getText("config.advancedoptions.edit.label"), null, ILinkObject.LinkPosition.LEFT);
    	createOrUpdateField(pageFields, "AdvancedOptionsLabel", null, null, false, false, UIFactory.createLabelObject(null, getText("config.advancedoptions.label"), ILabelObject.Alignment.LEFT), EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
    	createOrUpdateField(pageFields, "AdvancedOptions", null, null, false, false, advancedOptionsButtonObj, EditField.LabelFieldLayout.ONE_ROW_LAYOUT, null, EditField.LabelFieldAlignment.LEFT_LEFT);
    }
    
    @Override
    public LinkedHashMap<String, ICloudAdapterPage> getChildrenEditPages() {
        LinkedHashMap<String, ICloudAdapterPage> childPagesMap = new LinkedHashMap<String, ICloudAdapterPage>();
        
        childPagesMap.put("AdvancedOptionsPageId", new KafkaAdvancedOptionsPage(adapterPluginContext));

        return childPagesMap;
    }

    @Override
    public CloudAdapterPageState getUpdatedEditPages(LinkedHashMap<String, ICloudAdapterPage> wizardPages, LinkedList<EditField> currentPageFields, String fieldName) throws CloudAdapterException {
        CloudAdapterPageState state = new CloudAdapterPageState(false, wizardPages, currentPageFields);
        String value = null;
        // Built before any branch edits the list, so after a rebuild this map no longer matches
        // the list; no branch reads it after rebuilding.
        Map<String, UIObject> objMap = EditField.getObjectMap(currentPageFields.toArray(new EditField[currentPageFields.size()]));         
        
        try {
            if("Topic".equals(fieldName)) {
                value = UIFactory.getStringValue(objMap, fieldName);
                // Picking the "--Select--" placeholder changes neither the page nor the stored
                // topic. A real topic rebuilds the partition list with no partition preselected,
                // and the partition stored for the old topic is dropped.
                if(!"--Select--".equals(value)) {
                	createTopicsAndPartition(currentPageFields, value, null);
                	adapterPluginContext.setContextObject("Topic", value);  
                	adapterPluginContext.setContextObject("Partition", null);
                }
            } else if("Partition".equals(fieldName)) { 
            	// This first read uses the top-level map; the value is read again from the group
            	// because the partition select sits inside "PGroup".
            	value = UIFactory.getStringValue(objMap, fieldName);
            	
            	IGroupObject groupObject = (IGroupObject) objMap.get("PGroup");
                LinkedList<EditField> groupFields = groupObject.getEditFields(); 
                Map<String, UIObject> groupObjMap = EditField.getObjectMap(groupFields.toArray(new EditField[groupFields.size()]));
                
            	value = UIFactory.getStringValue(groupObjMap, fieldName);
            	// Choosing "--Default--" stores null, the same value a topic change leaves, so no
            	// specific partition is recorded.
            	adapterPluginContext.setContextObject("Partition", ("--Default--".equals(value) ? null : value));      	
            } else if("Strategy".equals(fieldName)) { 
            	value = UIFactory.getStringValue(objMap, fieldName); 
            	// Removing Strategy first makes createReadStrategy insert a fresh field after
            	// GroupId instead of replacing in place. Removing the dialog lets it be rebuilt to
            	// match the new value.
            	removeField(currentPageFields, "Strategy");
            	removeField(currentPageFields, "StrategyTimestamp");
            	removeField(currentPageFields, "StrategyTimestampSampleDialogue");
            	createReadStrategy(currentPageFields, value, false);
            	// The raw selection is stored here; updateBackEndModel later folds anything other
            	// than index 0 into index 1.
            	adapterPluginContext.setContextObject("ConsumeStrategy", value); 
            } else if("PayloadConfirmation".equals(fieldName)) { 
            	value = UIFactory.getStringValue(objMap, fieldName);
            	KafkaMessageStructurePage page = (KafkaMessageStructurePage)wizardPages.get("MessageStructurePageId");
            	
            	// The localized yes label enables the message structure page and records the choice.
            	// Any other value disables that page and clears the stored choice. The cast assumes the
            	// page is registered under "MessageStructurePageId".
            	if(getText("config.yes.label").equals(value)) {
            		page.setDisablePage(false); 
            		adapterPluginContext.setContextObject("PayloadConfirmation", value);
            	} else {
            		page.setDisablePage(true);
            		adapterPluginContext.setContextObject("PayloadConfirmation", null);
            	}
            	
            } else if("HeadersConfirmation".equals(fieldName)) { 
            	value = UIFactory.getStringValue(objMap, fieldName);
            	// Mirrors the payload branch for the page under "HeadersPageId": the yes label
            	// enables it and stores the choice, any other value disables it and clears the
            	// choice.
            	KafkaHeadersPage page = (KafkaHeadersPage)wizardPages.get("HeadersPageId");
            	
            	if(getText("config.yes.label").equals(value)) {
            		page.setDisablePage(false);
            		adapterPluginContext.setContextObject("HeadersConfirmation", value);
            	} else {
            		page.setDisablePage(true);
            		adapterPluginContext.setContextObject("HeadersConfirmation", null);
            	}            	
            } else if("Ok".equals(fieldName)) {
            	
            	// Reads the choice from the popup dialog's own fields, since the sample select
            	// lives inside the dialog, not in the page list.
            	IPopupDialog groupObject = (IPopupDialog) objMap.get("StrategyTimestampSampleDialogue");
                LinkedList<EditField> groupFields = groupObject.getEditFields(); 
                Map<String, UIObject> groupObjMap = EditField.getObjectMap(groupFields.toArray(new EditField[groupFields.size()]));
                
            	value = UIFactory.getStringValue(groupObjMap, "StrategyTimestampSample");
            	// Either the index 3 constant or its localized label counts as a reset, so the
            	// check holds whichever of the two the select returns.
            	boolean reset = null != value && ( KafkaAdapterConstants.CONSUME_STRATEGIES[3].equals(value) || getText(KafkaCloudText.CONFIG_PAGE_STRATEGIES_LABEL[3]).equals(value) );
            	String selectedStrategy = (String) adapterPluginContext.getContextObject("ConsumeStrategy");
            	
            	if(reset) {
            		// On reset the stored strategy becomes index 3, matching the second option
            		// that the rebuild below will offer.
            		selectedStrategy = KafkaAdapterConstants.CONSUME_STRATEGIES[3];
                	adapterPluginContext.setContextObject("ConsumeStrategy", selectedStrategy);
                }
            	
            	// The dialog is already on the page, so this rebuild replaces only the Strategy
            	// select in place and adds no second dialog.
            	createReadStrategy(currentPageFields, selectedStrategy, reset);
            	
            } else if("AdvancedOptions".equals(fieldName)) {
            	// The child id must match the key used in getChildrenEditPages for the wizard to
            	// find the page.
            	state.setChildPageId("AdvancedOptionsPageId");
                state.setNavigateToChildPage(true);
            }
            
            return state;
         } catch(Exception ex) {

         	// Field change failures use code 002 and the same "ocistreaming" substitution as
         	// getPageEditFields.
         	String eCode = "002";
         	String eMsg = getText("config.page.error."+eCode);
         	
         	ErrorDetail err;
         	String errorMessage = ""+ex;
 			if(adapterPluginContext.getPluginID().equals("ocistreaming") && 
 				(errorMessage.contains( getText("error.string6") )) ){
 				err = new ErrorDetail(eMsg+"\n"+getText("display.error6"), eCode, ex);
 			}
         	else
         		err = new ErrorDetail(eMsg+"\n"+ex.getMessage(), eCode, ex);      	
         	throw new CloudAdapterException(err);        	                        
         }
    }
    
    @Override
    public CloudAdapterPageState updateBackEndModel(LinkedHashMap<String, ICloudAdapterPage> wizardPages, LinkedList<EditField> currentPageFields) throws CloudAdapterException {
        try {           
        	 Map<String, UIObject> fieldsMap = EditField.getObjectMap(currentPageFields.toArray(new EditField[currentPageFields.size()]));
        	 
        	// This overload takes the UI object directly, so the field is looked up in the
        	// page-level map only.
        	String payloadConfirmation = UIFactory.getStringValue(fieldsMap.get("PayloadConfirmation"));
        	KafkaMessageStructurePage messagePage = (KafkaMessageStructurePage)wizardPages.get("MessageStructurePageId");
        	
        	// A choice other than the yes label also clears every stored payload setting, including
        	// type, element name, file name and upload flag.
        	if(getText("config.yes.label").equals(payloadConfirmation)) {
        		messagePage.setDisablePage(false); 
        		adapterPluginContext.setContextObject("PayloadConfirmation", payloadConfirmation);
        	} else {
        		// Disabling also clears every stored payload setting, so a later "yes" starts the
        		// message structure page with no stale type or file.
        		messagePage.setDisablePage(true);
        		adapterPluginContext.setContextObject("PayloadConfirmation", null);
        		adapterPluginContext.setContextObject("PayloadType", null);
        		adapterPluginContext.setContextObject("PayloadElementName", null);
        		
        		adapterPluginContext.setContextObject("PayloadFileName", null);
        		adapterPluginContext.setContextObject("FileUploaded", null);        		 
        	}
        	
        	String headersConfirmation = UIFactory.getStringValue(fieldsMap.get("HeadersConfirmation"));
        	KafkaHeadersPage headersPage = (KafkaHeadersPage)wizardPages.get("HeadersPageId");
        	
        	if(getText("config.yes.label").equals(headersConfirmation)) {
        		headersPage.setDisablePage(false);
        		adapterPluginContext.setContextObject("HeadersConfirmation", headersConfirmation);
        	} else {
        		headersPage.setDisablePage(true);
        		adapterPluginContext.setContextObject("HeadersConfirmation", null);
        	}
        	 
        	// An empty client id is still stored, unlike PollFrequency and MaxRecords below, which
        	// must also be non-empty.
        	String clientId = UIFactory.getStringValue( fieldsMap.get("ClientId"));
       	 	if(null != clientId) {
       	 		adapterPluginContext.setContextObject("ClientId", clientId);
       	 	}
       	 
       	 	String pollFrequency = UIFactory.getStringValue( fieldsMap.get("PollFrequency"));
       	 	// Clearing the box keeps the previously stored frequency instead of erasing it.
       	 	if(null != pollFrequency && !"".equals(pollFrequency)) {
       	 		adapterPluginContext.setContextObject("PollFrequency", pollFrequency);
       	 	}
       	 
       	 	String operation = (String) adapterPluginContext.getContextObject("OPERATION");
       	 	if("Receive".equals(operation)) {
       	 		// The job count comes from the adapter's properties under "jobs.number", keyed by
       	 		// the "pluginID" context entry, and is set only for "Receive".
       	 		String numberOfJobs = KafkaPropertiesReader.getProperty((String) adapterPluginContext.getContextObject("pluginID"), "jobs.number");     
       	 		if(null != numberOfJobs && !"".equals(numberOfJobs)) {
       	 			adapterPluginContext.setContextObject("NumberOfJobs", numberOfJobs);
       	 		}
       	 	}
       	 
       	 	String maxRecords = UIFactory.getStringValue( fieldsMap.get("MaxRecords"));
       	 	// An empty row limit leaves the stored value as it was, so a limit cannot be cleared
       	 	// from this page.
       	 	if(null != maxRecords && !"".equals(maxRecords)) {
       	 		adapterPluginContext.setContextObject("MaxRecords", maxRecords);
       	 	}
       	 	
       	 	// The page field "Key" is stored under a different context key, "MessageKey".
       	 	String messageKey = UIFactory.getStringValue( fieldsMap.get("Key"));
   	 		if(null != messageKey) {
   	 			adapterPluginContext.setContextObject("MessageKey", messageKey);
       	 	}

			String groupId = UIFactory.getStringValue( fieldsMap.get("GroupId"));
       	 	if(null != groupId) {
       	 		adapterPluginContext.setContextObject("GroupId", groupId);
       	 	}
       	 	
       	 	if("Consume".equals(operation)){
       	 		String consumeStrategy = UIFactory.getStringValue( fieldsMap.get("Strategy"));
       	 		if(null != consumeStrategy) {
       	 			// Every strategy other than index 0 is stored as index 1. When no Strategy
       	 			// field is on the page, as in re-entrant mode, the stored strategy stays, and
       	 			// index 0 is stored only where there is none.
       	 			if(!KafkaAdapterConstants.CONSUME_STRATEGIES[0].equals(consumeStrategy))
       	 				consumeStrategy = KafkaAdapterConstants.CONSUME_STRATEGIES[1];
        			adapterPluginContext.setContextObject("ConsumeStrategy", consumeStrategy);
        		} else if(null == adapterPluginContext.getContextObject("ConsumeStrategy")) {
        			adapterPluginContext.setContextObject("ConsumeStrategy", KafkaAdapterConstants.CONSUME_STRATEGIES[0]);
        		}
        	}
       	 	
       	 	// The timestamp value is copied whenever a "StrategyTimestamp" field yields a non-null
       	 	// value.
       	 	String strategyTimeStamp = UIFactory.getStringValue( fieldsMap.get("StrategyTimestamp"));
   	 		if(null != strategyTimeStamp) {
   	 			adapterPluginContext.setContextObject("StrategyTimestamp", strategyTimeStamp);
       	 	}
               
       } catch (Exception e) {
       
       	// Unlike the other two handlers, this one always shows the raw exception message, with no
       	// "ocistreaming" substitution.
       	String eCode = "002";
       	String eMsg = getText("config.page.error."+eCode);
       	ErrorDetail err = new ErrorDetail(eMsg+"\n"+e.getMessage(), eCode, e);  
       	throw new CloudAdapterException(err);        	                        
       	
       }
               
        // A new state with no child navigation requested, wrapping the same pages and field list.
        return new CloudAdapterPageState(false, wizardPages, currentPageFields);
    }

    @Override
    public LinkedHashMap<String, UIError[]> validatePage(LinkedHashMap<String, ICloudAdapterPage> wizardPages, LinkedList<EditField> currentPageFields) throws CloudAdapterException {
        Map<String, EditField> fieldsMap = EditField.getFieldMap(currentPageFields.toArray(new EditField[currentPageFields.size()]));
        Map<String, UIObject> fields = EditField.getObjectMap(currentPageFields.toArray(new EditField[currentPageFields.size()]));
        LinkedHashMap<String, UIError[]> errors = new LinkedHashMap<String, UIError[]>();
        
        EditField field = null;
        
        String fieldValue = null;
        UIError error = null;
        
        // Every message is this localized invalid-data text followed by the failing field's label.
        String invalidEntryText = getText("generic.data.invalid");       
        
        // The topic is read from the "TGroup" group where one is on the page, else from the page's
        // own fields. A null, empty or "--Select--" topic is an error.
        IGroupObject groupObject = (IGroupObject) fields.get("TGroup");
        LinkedList<EditField> groupFields = null != groupObject ? groupObject.getEditFields() : currentPageFields;
        Map<String, UIObject> groupObjMap = EditField.getObjectMap(groupFields.toArray(new EditField[groupFields.size()]));
        fieldValue = UIFactory.getStringValue(groupObjMap, "Topic");
        
        if(null == fieldValue || "--Select--".equals(fieldValue) || "".equals(fieldValue)) {
        	Map<String, EditField> groupFieldMap = EditField.getFieldMap(groupFields.toArray(new EditField[groupFields.size()]));
        	field = groupFieldMap.get("Topic");
        	// The Topic field is assumed present in the same list the value was read from, since
        	// its label goes into the message.
        	error = new UIError(null, invalidEntryText + " " + field.getLabel());
        	errors.put(getPageId(), new UIError[] {error});
        }
        
        String operation = (String) adapterPluginContext.getContextObject("OPERATION");
        // In effect only "Consume" and "Receive" reach these checks, which skip fields left empty.
        if (!"Produce".equals(operation) && ("Consume".equals(operation) || "Receive".equals(operation))) {
        	fieldValue = UIFactory.getStringValue(fields, "MaxRecords");
        	// "50" passes; "5a", "-1" and "1.5" fail, since only digits are accepted.
        	if( null != fieldValue && !"".equals(fieldValue) && !isNumeric(fieldValue)) {
        		field = fieldsMap.get("MaxRecords");
        		error = new UIError(null, invalidEntryText + " " + field.getLabel());
        		errors.put(getPageId(), new UIError[] {error});
        	}
        	
        	fieldValue = UIFactory.getStringValue(fields, "PollFrequency");
        	if( null != fieldValue && !"".equals(fieldValue) && !isNumeric(fieldValue)) {
        		field = fieldsMap.get("PollFrequency");
        		error = new UIError(null, invalidEntryText + " " + field.getLabel());
        		errors.put(getPageId(), new UIError[] {error});
        	}
        } 
         
        return errors;
    }
    
    /**
     * True only for a non-empty string made entirely of ASCII digits. There is no length limit, so
     * a value far beyond int range still passes.
     */
    private boolean isNumeric(String str){
    	if(null == str || "".equals(str))
    		return false;
    	
        // The pattern also matches the empty string, which is why empty input is rejected above
        // before matching.
        Pattern p = Pattern.compile("([0-9]*)");
        Matcher m = p.matcher(str); 
        return m.matches();
     }
    
    /**
     * Removes the first field with the given name. When none has it, the lookup gives null and
     * LinkedList.remove(null) removes nothing unless the list holds a null entry.
     */
    private static void removeField(LinkedList<EditField> editFields, String field) {
		// Constructing a map of edit fields for easy retrieval
		Map<String, EditField> fieldsMap = EditField.getFieldMap(editFields.toArray(new EditField[editFields.size()]));

		// Get the EditField corresponding to the field to be removed
		EditField editField = fieldsMap.get(field);
		editFields.remove(editField);
	}

    /**
     * Updates an existing field where it stands and ignores the anchor. Otherwise it inserts the
     * new field right after the anchor. With [Topic, PGroup, TPSeperator], anchor "TPSeperator" at
     * index 2 puts GroupId at index 3.
     */
    private static void insertOrUpdateFieldAfterAnotherField(LinkedList<EditField> editFields, String anotherFieldName,
			String fieldName, String fieldLabel, String desc, boolean required, boolean readOnly, UIObject uiObj,
			EditField.LabelFieldLayout layout, String help, EditField.LabelFieldAlignment alignment) {
		// Constructing a map of edit fields for easy retrieval
		Map<String, EditField> fieldsMap = EditField.getFieldMap(editFields.toArray(new EditField[editFields.size()]));

		EditField editField = fieldsMap.get(fieldName);
		if (editField != null) {
			createOrUpdateField(editFields, fieldName, fieldLabel, desc, required, readOnly, uiObj, layout, help,
					alignment);
			return;
		}

		// Get the EditField corresponding to the anotherField
		EditField anotherField = fieldsMap.get(anotherFieldName);
		int index = -1;
		if (anotherField != null) {
			index = editFields.indexOf(anotherField);
		}

		// The new field is added only when the anchor is found past the first position; a missing
		// anchor (-1) or one at index 0 leaves the list unchanged.
		if (index > 0) {
			EditField newField = UIFactory.createEditField(fieldName, fieldLabel, desc, required, readOnly, uiObj,
					layout, help, alignment);
			editFields.add(index + 1, newField);
		}
	}    
    
    /**
     * Replaces a field of the same name at its current position, or appends a new one at the end.
     * Calling it twice with "Topic" therefore leaves one Topic field in its first slot.
     */
    public static void createOrUpdateField(LinkedList<EditField> editFields, String fieldName, String fieldLabel,
			String desc, boolean required, boolean disabled, UIObject uiObj, EditField.LabelFieldLayout layout, String helpText,
			EditField.LabelFieldAlignment labelFieldAlignment) {
		EditField editField = null;

		// Constructing a map of edit fields for easy retrieval
		Map<String, EditField> fieldsMap = EditField.getFieldMap(editFields.toArray(new EditField[editFields.size()]));

		// Get the EditField corresponding to the field to be added or updated
		if (fieldsMap != null) {
			// The map guard lets a null field map fall through to the append branch.
			editField = fieldsMap.get(fieldName);
		}

		// If the field already exists then update its value
		if (editField != null) {
			// Removing and re-adding at the same index keeps the field's place, so sections built
			// in order stay in order across rebuilds.
			int index = editFields.indexOf(editField);
			editFields.remove(index);
			editFields.add(index, UIFactory.createEditField(fieldName, fieldLabel, desc, required, disabled, uiObj,
					layout, helpText, labelFieldAlignment));
		} else {
			editFields.add(UIFactory.createEditField(fieldName, fieldLabel, desc, required, disabled, uiObj, layout,
					helpText, labelFieldAlignment));
		}
	}
    
    /**
     * Get resource bundle text for the given key in current locale.
     * 
     * @param key String
     * @return String
     */
    protected String getText(String key) {
    	// The context supplies both the locale and the plugin id, so the same key can give
    	// different text for different plugins.
    	return KafkaCloudText.getString(CloudAdapterUtils.getLocale(adapterPluginContext), adapterPluginContext.getPluginID(), key);
    }
}
