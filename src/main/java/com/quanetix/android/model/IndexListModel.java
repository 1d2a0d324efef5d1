package com.quanetix.android.model;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexSection;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

/**
 * This class provides a list model for an index data object.
 * 
 * This list model is created with an index that it uses to interact with the list.
 * The user can change the index that the model is using to create a nested index.
 */
public class IndexListModel extends ListModel implements SectionIndexer {
	private static final String SIGNIF_LEVEL_1_COLOR_STR = "#cc0033"; //dark red
	private static final String SIGNIF_LEVEL_2_COLOR_STR = "#D16405"; //orange
	private static final String SIGNIF_LEVEL_3_COLOR_STR = "#fff0ba"; //light yellow
	private static final String SIGNIF_LEVEL_4_COLOR_STR = "#ADC1D6"; //light blue
	private static final String SIGNIF_LEVEL_5_COLOR_STR = "#DADAD4"; //gray

	/** The category's interactionHTML (for interactions datasource). */
	private String m_interactionHTML = null;
	/** The number of interactions. */
	private static int m_numInteractions=0;

	private IndexManager m_indexManager;
	/** The current index. */
	private Index m_index;
	/** The current index node. */
	private int m_curIndexNode;
	/** Used for alphabetizing the list. */
	private ArrayList<IndexSection> m_indexSections = new ArrayList<IndexSection>();
	/** Used for interactions. This is how we keep track of what is selected. */
	private Stack<Integer> m_curSelectedItems = new Stack<Integer>();
	private boolean m_isMultiChoiceList = false;
	
    private UBActivity activity;
	private ResourceBundle m_iconResBundle = null;
	private ContentCategory category;
	private HashMap<Integer, ExamProg> m_examProgMap = null;

	/**
	 * Constructor
	 * @param activity the activity
	 * @param category the category
	 */
	public IndexListModel(UBActivity activity, ContentCategory category) {
		init(activity, category, false);
	}

	/**
	 * Constructor
	 * @param activity the activity
	 * @param category the category
	 * @param isMultiChoiceList true if we are using a multi choice list
	 */
	public IndexListModel(UBActivity activity, ContentCategory category, boolean isMultiChoiceList) {
		init(activity, category, isMultiChoiceList);
	}

	/**
	 * Creates and sets the IndexManager and sets the current index
	 * @param activity the activity
	 * @param category the category
	 * @param isMultiChoiceList true if you are using a multi choice list
	 */
	private void init(UBActivity activity, ContentCategory category, boolean isMultiChoiceList) {
		this.category = category;
		this.m_isMultiChoiceList = isMultiChoiceList;
		this.activity = activity;
		m_indexManager = new IndexManager();
		String crId = PropsLoader.getCreatorId(activity);
		m_indexManager.read(activity, category.getName(), category instanceof DrugInteractionsCategory, crId);
		m_curIndexNode = 0;
		setPalmIndex(m_indexManager.getIndex(0));
	}

	@Override
	public int getCount() {
		return m_index==null ? 0 : m_index.getSize();
	}

	@Override
	public Object getItem(int position) {
		IndexEntry ie=null;
		// Returns a placeholder entry instead of null so getView can always read the entry without
		// a null check.
		if (m_index==null) ie = new IndexEntry("null index");
		else {
			ie = m_index.getItem(activity, category, position);
			if (ie==null) ie = new IndexEntry("null entry");
		}

		return ie;
	}

	/**
	 * Gets the IndexEntry corresponding to the given content pointer for the current index.
	 * @param code the pointer
	 * @return the IndexEntry, or a placeholder entry if there is not one with the given content pointer
	 */
	public IndexEntry getIEFromCode(int code) {
		IndexEntry ie=null;
		if (m_index==null) ie = new IndexEntry("null index");
		else {
			ie = m_index.getEntryFromCode(code);
			if (ie==null) ie = new IndexEntry("null entry");
		}

		return ie;
	}


	/**
	 * Gets the PalmIndex.
	 * @return the palmIndex.
	 */
	private Index getPalmIndex() {
		return m_index;
	}

	/**
	 * Sets the PalmIndex.
	 * @param pi the PalmIndex.
	 */
	private void setPalmIndex(Index pi) {
		// A null index is ignored, so the model keeps showing the previous index rather than going
		// empty.
		if (pi!=null) {
			m_index = pi;
			// Sections are rebuilt only for alphabetical indexes; otherwise m_indexSections keeps
			// whatever the last alphabetical index left in it.
			if (m_index.isAlphabetical()) setSections();
			m_examProgMap = m_index.getExamProgMap(activity, category, false);
		}
	}

	@Override
	public long getItemId(int position) {return position;}

	/**
	 * Sets the sections for alphabetical order.
	 */
	private void setSections() {
		SectionsDBOpenHelper sop = new SectionsDBOpenHelper(activity, null);
		sop.setSections(activity, m_indexSections, category.getCatCode(), m_curIndexNode, category.getVersion(), m_index);
	}

	@Override
	public Object[] getSections() {
		return m_indexSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		int position;
		try{
			// An index past the end falls back to the last section's start position, and an empty
			// section list gives position 0.
			position = m_indexSections.get(section).position;
		}
		catch(IndexOutOfBoundsException e){
			// With sections starting at 0, 12 and 30, asking for section 5 returns 30.
			position = m_indexSections.size()==0 ? 0 : m_indexSections.get(m_indexSections.size()-1).position;
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		int sNum = 0;
		// Walks forward until a section starts at or before the position and the next one starts
		// after it; a position before the first section, or no sections at all, gives 0, and a
		// position past every start stops at the last section.
		while (sNum<m_indexSections.size()-1 && m_indexSections.get(sNum+1).position<=position) ++sNum;
		return sNum;
	}


	/**
	 * Gets the resource bundle icon data.
	 * @param catCode the category code for which data will be grabbed.
	 * @param imgName the image file name.
	 * @return the bitmap drawable of the image
	 */
	private BitmapDrawable getResBundleIconData(String catCode, String imgName){
		BitmapDrawable bd=null;
		// The bundle is looked up once and cached; later calls reuse it even if it came back null.
		if(m_iconResBundle==null) {
			ResourceRec rr = ResourceDB.getResourceDB(activity).getResourceByExtra(activity,category.getName(),"TIB");//see if the resource exists
			if(rr!=null){
				int bndId = rr.getBlobAsInt();
				m_iconResBundle = ResourceBundle.getResourceBundle(activity, bndId);
			}
			else{
				// Falls back to bundle 0 when the category has no "TIB" resource.
				m_iconResBundle = ResourceBundle.getResourceBundle(activity, 0);
			}
		}
		if(m_iconResBundle!=null){
			ContentImage img=m_iconResBundle.createImage(activity, "cat", catCode, imgName, null);
			if(img==null){ //try app
				// The app-level image is looked up under the name with ".bmp" added, while the
				// category-level one uses the name as given.
				img=m_iconResBundle.createImage(activity, "app", null, imgName+".bmp", null);
			}
			if(img!=null){
				
				try {
					bd=img.getBitmapDrawable(activity);
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bd;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.index_list_item_rl);

		int imageResID = -1;
		BitmapDrawable bd = null;

		IndexEntry ie = (IndexEntry)(getItem(position));
		boolean isExam = ie.getCatindType()==2;
		
		if(ie.hasImageName()){
			bd = getResBundleIconData(""+ie.getCatCode(), ie.getImageName());
		} 
		// A built-in drawable is used only when no bundle icon was found; the checks run in order,
		// so a sub index wins over the checkbox, and the checkbox over the exam icon.
		if (bd==null) { //graphics from the resourceBundle were not found
			if(ie.isSubindex()){
				imageResID=R.drawable.index_expand;
			}
			else if(m_isMultiChoiceList){
				if (parent instanceof ListView && ((ListView) parent).isItemChecked(position)){
					imageResID=R.drawable.check_on;
				}
				else{
					imageResID=R.drawable.check_off;
				}
			}
			else if (isExam) {
				imageResID=R.drawable.index_test;
			} 
			else {
				imageResID=R.drawable.index_file;
			}
		}
		int curSelectedItem=-1;
		// The top of the stack holds the highlighted row for the current nesting level; -1 there
		// means nothing is highlighted.
		if (m_curSelectedItems.size()>0) curSelectedItem = m_curSelectedItems.peek();

        RelativeLayout innerRL = (RelativeLayout) rl.findViewById( R.id.index_list_item_rl);
        innerRL.setBackgroundResource(position == curSelectedItem ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);

		int id = ie.getId();
		// -1 marks an entry with no recorded progress; it and 0 both hide the progress badge.
		float studyPercent=m_examProgMap==null ? -1 : 
			(m_examProgMap.containsKey(id) ? m_examProgMap.get(id).getStudyPercent()
					: -1);
		float testPercent=m_examProgMap==null ? -1 : 
			(m_examProgMap.containsKey(id) ? m_examProgMap.get(id).getTestPerent()
					: -1);

		LinearLayout examProgLL = (LinearLayout)rl.findViewById(R.id.exam_progress_ll);
		// The progress row shows only for exam entries with some study or test progress, and each
		// percentage is cut to a whole number, so 42.9 shows as "42%".
		if (!isExam || (studyPercent<=0 && testPercent<=0)) examProgLL.setVisibility(View.GONE);
		else {
			examProgLL.setVisibility(View.VISIBLE);
			
			FrameLayout fl = (FrameLayout) examProgLL.findViewById(R.id.study_percent_fl);
			TextView tv = (TextView) examProgLL.findViewById(R.id.study_percent_tv);
			if (studyPercent>0) {
				fl.setVisibility(View.VISIBLE);
				tv.setText(((int)studyPercent)+"%");
			}
			else fl.setVisibility(View.GONE);
			
			fl = (FrameLayout) examProgLL.findViewById(R.id.test_percent_fl);
			tv = (TextView) examProgLL.findViewById(R.id.test_percent_tv);
			if (testPercent>0) {
				fl.setVisibility(View.VISIBLE);
				tv.setText(((int)testPercent)+"%");
			}
			else  fl.setVisibility(View.GONE);
		}
		//set the text

		TextView tv = (TextView)rl.findViewById(R.id.index_list_item_tv);
		tv.setTextColor(position == curSelectedItem?Color.WHITE:Color.BLACK);
		tv.setText(ie==null ? "" : ie.getName());

		//set the image
		ImageView iv = (ImageView)rl.findViewById(R.id.index_list_item_iv);
		if(bd!=null){
			iv.setImageDrawable(bd);
			// Bundle icons fill the image view, while built-in drawables below keep their own
			// size; both are centred.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			iv.setLayoutParams(params);
		}

		else if(imageResID!=-1){
			iv.setImageResource(imageResID);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			iv.setLayoutParams(params);
		}
		return rl;
	}
	
	/**
	 * Call this to set the currently selected item. This is how we update the
	 * selection highlight on the list.
	 * @param position the position of the selected item
	 */
	public void setCurSelectedItem(int position) {
		if (m_curSelectedItems.size() > 0) {
			// Replaces the current level's slot instead of stacking on it, so the stack depth
			// keeps matching the nesting depth.
			m_curSelectedItems.pop();
		}
		//-1 means no selection
		if (position != -1) {
			// With -1 the slot is only popped, leaving the parent level's selection on top.
			m_curSelectedItems.push(position);
		}
	}

	/**
	 * Sets the index node to the given node.
	 * @param nodeNum the index node to set to.
	 */
	public void setIndexNode(int nodeNum) {

			// Node numbers at or past the tab count are ignored; no lower bound is checked here.
			if (nodeNum < m_indexManager.getNumberOfTabs()) {
				m_curIndexNode = nodeNum;
				setPalmIndex(m_indexManager.getIndex(nodeNum));
			}
	}

	/**
	 * Navigate to the sub index within the given index entry.
	 * @param ie the index entry related to the desired sub index.
	 */
	public void enterSubIndex(IndexEntry ie) {
		Index index = getPalmIndex().getSubIndex(ie, 0);
		setPalmIndex(index);
		//initialize the selectedItems, -1 indicates no selections
		m_curSelectedItems.push(-1);
	}

	/**
	 * Navigate to the parent of the current index.
	 */
	public void exitSubIndex() {
		Index index = getPalmIndex().getParent();
		setPalmIndex(index);
		// Guarded so leaving the top level with an empty stack does not throw EmptyStackException.
		if (m_curSelectedItems.size() > 0) {
			m_curSelectedItems.pop();
		}
	}

	/**
	 * Determines if the current index is alphabetical.
	 * @return true iff the current index is alphabetical.
	 */
	public boolean isAlphabetical() {
		return m_index==null ? false : m_index.isAlphabetical();
	}

	/**
	 * Finds the position of the entry matching the given pattern in the current index.
	 * @param pattern Pattern to match
	 * @return the position of the matching entry, or -1 if there is no current index
	 */
	public int findEntry(String pattern) {
		return m_index==null ? -1 : m_index.findEntry(pattern);
	}
	/** Reloads the exam progress and refreshes the list. */
	public void reset() {
		if (m_index != null) {
			// Passing true re-reads the progress map, whereas setPalmIndex passes false.
			m_examProgMap = m_index.getExamProgMap(activity, category, true);
			notifyDataSetChanged();
		}
	}
	/**
	 * Gets if the current category is an interactions datasource.
	 * @return true iff this is an interactions datasource.
	 */
	public boolean getIsInteraction() {
		return category instanceof DrugInteractionsCategory;
	}

	/**
	 * Get the corresponding color string for the significance level
	 * 
	 * @param signif - the significance level
	 * @return the corresponding string color
	 */
	private String getColorString(int signif){
		String retString = null;
		switch(signif){
			case 1:{retString = SIGNIF_LEVEL_1_COLOR_STR; break;}
			case 2:{retString = SIGNIF_LEVEL_2_COLOR_STR; break;}
			case 3:{retString = SIGNIF_LEVEL_3_COLOR_STR; break;}
			case 4:{retString = SIGNIF_LEVEL_4_COLOR_STR; break;}
			case 5:{retString = SIGNIF_LEVEL_5_COLOR_STR; break;}
		}
		return retString;
	}

	/**
	 * Runs an interactions datasource with the given IndexEntries.
	 * @param drugs the index entries
	 * @return the number of interaction results found
	 */
	public int runInteractions(HashSet<IndexEntry> drugs) {
		m_interactionHTML=null;
		// The count is static, so a reset here is seen by every instance.
		m_numInteractions=0;
		if (m_index!=null && getIsInteraction()) {
			Vector<DrugInteraction> v = m_index.runInteractions(drugs);

			if (v.size()>0) {
				// $HEIGHT$ and $STYLE$ are left in place for the caller to replace before display.
				m_interactionHTML="<html><STYLE TYPE='text/css'><!--BODY{font-size:$HEIGHT$px;}--></STYLE><body leftMargin='5' topMargin='2' rightMargin='5'><font face='$STYLE$'><p/><p/><table width='100%' border='1' cellpadding='10'>";
				m_interactionHTML += "<tr><td>Interactions</td><td>Severity</td></tr>";
				for (int i=0; i<v.size(); i++) {
					DrugInteraction di = v.elementAt(i);
					m_interactionHTML += "<tr bgcolor='";
					m_interactionHTML += getColorString(di.getSignif());
					m_interactionHTML += "'>";
					m_interactionHTML += "<td><b>";
					m_interactionHTML += di.getDrugAName()+ " + "+ di.getDrugBName();
					m_interactionHTML += "</b>";
					// Each row links to the interaction's record through an "ap:<code>-0-0" href.
					m_interactionHTML += "<br/><a href='ap:"+di.getCode()+"-0-0'>";
					// Level 1 rows have a dark red background, so their link text is white; every
					// other level uses black.
					m_interactionHTML += "<font color=\"" + (di.getSignif()==1 ? "white" : "black")+
							"\">"+category.getTitleFromRecordId(activity,di.getCode())+"</font></a>";
					m_interactionHTML += "</td><td align='center'><b>";
					m_interactionHTML += di.getSignif();
					m_interactionHTML += "</b></td></tr>";
				}
				m_interactionHTML += "</table></font></body></html>";
			}
			else m_interactionHTML="<html><font face=\"sans-serif\"><body><b>Interactions:</b></body></font></html>";
			// An empty result still sets the header-only HTML and returns 0; with no index, or a
			// category that is not an interactions one, the HTML stays null.
			m_numInteractions=v.size();
		}
		return m_numInteractions;
	}

	/**
	 * Runs an interactions datasource with the given IndexEntries.
	 * @param drugs the index entries
	 * @return a vector of DrugInteraction objects
	 */
	public Vector<DrugInteraction> runInteractionsNoHTML(HashSet<IndexEntry> drugs) {
		
		// This variant builds no HTML but still clears any earlier HTML and the shared count, and
		// returns null when no query runs.
		m_interactionHTML=null;
		m_numInteractions=0;
		Vector<DrugInteraction> v = null;
		if (m_index!=null && getIsInteraction()) {
			v = m_index.runInteractions(drugs);
		}
		return v;
	}
	/**
	 * Gets the interactions HTML built by a runInteractions query.
	 * @return the interactions HTML.
	 */
	public String getInteractionHTML() {
		return m_interactionHTML;
	}

	/**
	 * Clears the interactions HTML.
	 */
	public void clearInteractions() {
		m_interactionHTML=null;
	}

	public ContentCategory getCategory() {
		return category;
	}
}
