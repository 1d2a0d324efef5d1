/*
 * Models one row of the interaction lists: either a pair of drugs A and B with ids, brand names,
 * generic names, class labels, an interaction code and a severity, or a header row tagged by Type.
 * Equality, sorting and the two contains checks work on the generic names and ids, so callers fill
 * those in through the setters after construction. flipDrugs swaps every A field with its B
 * counterpart, which lets a caller put a chosen drug on the A side before comparing or sorting.
 */
package com.quanetix.android.dif;

import com.quanetix.android.UBActivity;

public class DrugInteractionItem implements Comparable<DrugInteractionItem>
{
	private int druga;
	private int drugb;

	private String drugaName = "";
	private String drugbName = "";
	
	private String drugaGeneric = "";
	private String drugbGeneric = "";
	
	private String drugAClass = "";
	private String drugBClass = "";
	
	private int code;
	private String severity;
	private String severityText;
	private Type type = Type.SIG_DIF_ITEM;
	

	DrugInteractionItem( int druga, int drugb, String drugaName, String drugbName, int code, String severity)
	{
		this.druga = druga;
		this.drugb = drugb;
		this.drugaName = drugaName;
		this.drugbName = drugbName;
		this.code = code;
		this.severity = severity;
	}
	
	/**
	 * Builds a header row; for SIG_HEADER_ITEM the shown text is looked up from the severity code
	 * through DIFDB, and for any other type the severity string itself is shown.
	 */
	DrugInteractionItem(String severity, UBActivity activity, Type type)
	{
		this.type = type;
		this.severity = severity;

		if ( type == Type.SIG_HEADER_ITEM )
			severityText = DIFDB.getInstance(activity).getSeverityText(this.severity);
		else
			severityText = severity;
	}
	
	/**
	 * Builds an entry that knows only the B generic, code and severity; the A side keeps its
	 * empty-string defaults.
	 */
	DrugInteractionItem(String drugbGeneric, int code, Type type, String severity)
	{
		this.type = type;
		this.code = code;
		this.drugbGeneric = drugbGeneric;
		this.severity = severity;
	}

	/**
	 * Null becomes the empty string so equals, compareTo and contains can call methods on the
	 * generic names without a null check.
	 */
	public void setDrugaGeneric(String drugaGeneric)
	{
		this.drugaGeneric = drugaGeneric == null ? "" : drugaGeneric;
	}
	
	public void setDrugbGeneric(String drugbGeneric)
	{
		this.drugbGeneric = drugbGeneric == null ? "" : drugbGeneric;
	}
	
	public void setDrugA(int druga)
	{
		this.druga = druga;
	}

	public void setDrugB(int drugb)
	{
		this.drugb = drugb;
	}
	
	public String getDrugaGeneric()
	{
		return drugaGeneric;
	}

	public String getDrugbGeneric()
	{
		return drugbGeneric;
	}

	public int getCode() 
	{
		return code;
	}
	
	public int getDrugA()
	{
		return druga;
	}
	
	public int getDrugB()
	{
		return drugb;
	}
	
	public String getDrugNameA()
	{
		return drugaName;
	}
	public String getDrugNameB()
	{
		return drugbName;
	}
	
	public void setDrugNameA( String name)
	{
		this.drugaName = name;
	}

	public void setDrugNameB( String name)
	{
		this.drugbName = name;
	}
	
	/**
	 * Matches when the id equals either side's id or the name equals either brand name ignoring
	 * case; a null drugName matches no name, so then the id alone decides.
	 */
	public boolean contains(int drugId, String drugName)
	{
		return ( getDrugA() == drugId || getDrugB() == drugId ||
				drugaName.equalsIgnoreCase(drugName) || 
				drugbName.equalsIgnoreCase(drugName)
				);
	}
	
	public boolean contains(String genericName)
	{
		return ( getDrugaGeneric().equals(genericName) || 
				 getDrugbGeneric().equals(genericName));
	}

	public void setSeverity(String severity)
	{
		this.severity = severity;
	}

	public String getSeverity()
	{
		return severity;
	}
	
	public String getSeverityText()
	{
		return severityText;
	}
	
	public void setSeverityText(String severityText)
	{
		this.severityText = severityText;
	}
	
	public Type getType()
	{
		return type;
	}
	
	public void setType(Type type)
	{
		this.type = type;
	}
	
	public String getDrugAClass()
	{
		return drugAClass;
	}

	public void setDrugAClass(String drugAClass)
	{
		this.drugAClass = drugAClass;
	}

	public String getDrugBClass()
	{
		return drugBClass;
	}
	
	public void setDrugBClass(String drugBClass)
	{
		this.drugBClass = drugBClass;
	}

	/**
	 * Two items are equal when their A generics match, their B generics match, both ignoring case,
	 * and their codes are equal; order matters, so an item and its flipped copy are not equal.
	 */
	@Override
	public boolean equals(Object item)
	{
		boolean result = false;
		
		if ( item instanceof DrugInteractionItem ) {
			if ( ((DrugInteractionItem)item).getDrugaGeneric().equalsIgnoreCase(drugaGeneric) &&
				 ((DrugInteractionItem)item).getDrugbGeneric().equalsIgnoreCase(drugbGeneric) &&
				 ((DrugInteractionItem)item).getCode() == code )
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Unlike equals, this ignores the code and the A/B order but compares case-sensitively: A=x,
	 * B=y matches A=y, B=x, yet "X" does not match "x".
	 */
	public boolean equalsGenerics(DrugInteractionItem dii)
	{
		boolean result = false;
		
		if ( dii.getDrugaGeneric().equals(drugaGeneric) && 	dii.getDrugbGeneric().equals(drugbGeneric) ||
			 dii.getDrugaGeneric().equals(drugbGeneric) && 	dii.getDrugbGeneric().equals(drugaGeneric) )
			result = true;
		
		return result;
	}
	
	@Override
	public String toString()
	{
		return "a[ " + druga + " " + drugaName + " " + drugaGeneric + "] b[" + drugb + " " + drugbName + " " + drugbGeneric + "] code: " + getCode() + " severity: " + getSeverity();
	}
	
	public boolean sameGeneric()
	{
		return drugaGeneric.equals(drugbGeneric);
	}

	/**
	 * Sorts case-insensitively by A generic, then by B generic; for example A "Aspirin"/B
	 * "warfarin" against A "aspirin"/B "heparin" ties on A and returns a positive number because
	 * "warfarin" sorts after "heparin".
	 */
	@Override
	public int compareTo(DrugInteractionItem another)
	{
		int result = 0;
		
		result = getDrugaGeneric().toLowerCase().compareTo(another.getDrugaGeneric().toLowerCase());
		if ( result == 0 )
			result = getDrugbGeneric().toLowerCase().compareTo(another.getDrugbGeneric().toLowerCase());
		
		return result;
	}

	public void flipDrugs()
	{
		int tempDrugAId		= getDrugA();
		int tempDrugBId		= getDrugB();
		String tempDrugAName	= getDrugNameA();
		String tempDrugBName	= getDrugNameB();
		String tempDrugAGeneric = getDrugaGeneric();
		String tempDrugBGeneric = getDrugbGeneric();
		String tempDrugAClass	= getDrugAClass();
		String tempDrugBClass	= getDrugBClass();
		
		setDrugA(tempDrugBId);
		setDrugB(tempDrugAId);

		setDrugNameA(tempDrugBName);
		setDrugNameB(tempDrugAName);

		setDrugaGeneric(tempDrugBGeneric);
		setDrugbGeneric(tempDrugAGeneric);

		setDrugAClass(tempDrugBClass);
		setDrugBClass(tempDrugAClass);
	}

	/**
	 * The copy takes ids, brand names, code, severity and class labels; generic names, severity
	 * text and type keep the field defaults (empty strings, null, SIG_DIF_ITEM).
	 */
	@Override
	public DrugInteractionItem clone()
	{
		DrugInteractionItem nInter =
		new DrugInteractionItem(druga, drugb, drugaName, drugbName, code, severity);
		nInter.setDrugAClass(drugAClass);
		nInter.setDrugBClass(drugBClass);
		return nInter;
	}
	
	public enum Type
	{
		SIG_DIF_ITEM,
		NAME_DIF_ITEM,
		SIG_HEADER_ITEM,
		NAME_HEADER_ITEM
	}
}
