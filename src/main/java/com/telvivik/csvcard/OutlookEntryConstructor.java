package com.telvivik.csvcard;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps one row of fixed-position columns onto the entry. Every value is read by index, so the row
 * must hold at least 92 values, because the highest index read is 91. A shorter row throws
 * ArrayIndexOutOfBoundsException.
 */
public class OutlookEntryConstructor {
	/**
	 * Each section reads the row and trims it again, which gives the same result as trimming once.
	 * Reordering the sections only changes the order in which values are added to the entry.
	 */
	public static void construct(CSVEntry entry, CSVField field){
		//name data.
		constructNameData(entry, field);
		
		//organization data.
		constructOrganizationData(entry, field);
		
		//phone data.
		constructPhoneData(entry, field);
		
		//Postal data.
		constructPostalData(entry, field);
		
		//mail data.
		constructEmailData(entry, field);
		
		//note data.
		constructNoteData(entry, field);
		
		//website data.
		constructWebsiteData(entry, field);
	}

	private static void constructNameData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		// Null cells stay null and are passed on unchanged.
		trimProperties(properties);
		
		//Name Prefix
		String nameTitle = properties[0];
		
		//First name
		String firstName = properties[1];
		
		//Middle name
		String middleName = properties[2];
		
		//Last name
		String lastName = properties[3];
		
		//Name Suffix
		String nameSuffix = properties[4];
		
		entry.setName(nameTitle, firstName, middleName, lastName, nameSuffix);
	}

	private static void constructOrganizationData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//Company
		String company = properties[5];
		
		//Department
		String department = properties[6];
		
		//Job title
		String jobTitle = properties[7];

		entry.addNewOrganization(company, department, jobTitle, null, 1, true);
	}

	private static void constructPhoneData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//<phone_number>
		//Assistant's phone
		String assistantsphone = properties[30];
		entry.addPhone(4, assistantsphone, null, false);
		
		//Business phone
		String businessPhone = properties[31];
		// In the Outlook layout that CsvIndexer gives, column 30 is the business fax (type 4) and
		// 32 the second business phone (type 3); 36 is the home fax and 38 the second home phone.
		entry.addPhone(3, businessPhone, null, false);
		
		//--end business's phone
		
		//Business fax
		String businessFax = properties[32];
		entry.addPhone(3, businessFax, null, false);
		
		//callback phone
		String callBack = properties[33];
		entry.addPhone(8, callBack, null, false);
		
		//car phone
		String car = properties[34];
		entry.addPhone(9, car, null, false);
		
		//company phone
		String companyMain = properties[35];
		// Company phone and primary phone are the only numbers passed true as the last argument.
		entry.addPhone(10, companyMain, null, true);
		
		//ISDN phone number
		String ISDN = properties[36];
		entry.addPhone(5, ISDN, null, false);
		
		//--begin home's phone
		//Home phone
		String homePhone = properties[37];
		entry.addPhone(1, homePhone, null, false);
		
		//Home fax
		String homeFax = properties[38];
		entry.addPhone(1, homeFax, null, false);
		
		//--end home's phone
		
		//Mobile phone
		String mobilePhone = properties[39];
		entry.addPhone(11, mobilePhone, null, false);
		
		//other phone
		String other = properties[40];
		entry.addPhone(2, other, null, false);
		
		//other fax
		String otherFax = properties[41];
		entry.addPhone(13, otherFax, null, false);
		
		//pager
		String pager = properties[42];
		entry.addPhone(7, pager, null, false);
		//--end <phone_number>
		
		//Primary phone
		String primary = properties[43];
		entry.addPhone(6, primary, null, true);
		
		
		//radio phone
		String radio = properties[45];
		entry.addPhone(14, radio, null, false);
		
		//telex phone
		String telex = properties[46];
		entry.addPhone(16, telex, null, false);
		
		//TTY phone
		String TTYPhone = properties[47];
		entry.addPhone(15, TTYPhone, null, false);
	}

	private static void constructPostalData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//Business
		String pobox = properties[53];
		String extension = "";
		String street = properties[8];
		String city = properties[11];
		String region = properties[12];
		String postCode = properties[13];
		String country = properties[14];
		
		// Values must be added in this order: PO box, extension, street, city, region, postcode,
		// country. Extension is always empty. Within each address the city is three columns after
		// the street, followed directly by region, postcode and country, e.g. business street 8,
		// city 11, region 12, postcode 13, country 14.
		List<String> propValueList = new ArrayList<String>();
		propValueList.add(pobox);
		propValueList.add(extension);
		propValueList.add(street);
		propValueList.add(city);
		propValueList.add(region);
		propValueList.add(postCode);
		propValueList.add(country);
		entry.addPostal(2, propValueList, null, false);
		
		//Home
		propValueList.clear();
		pobox = properties[69];
		extension = "";
		street = properties[15];
		city = properties[18];
		region = properties[19];
		postCode = properties[20];
		country = properties[21];
		propValueList.add(pobox);
		propValueList.add(extension);
		propValueList.add(street);
		propValueList.add(city);
		propValueList.add(region);
		propValueList.add(postCode);
		propValueList.add(country);
		entry.addPostal(1, propValueList, null, false);
		
		//Other
		propValueList.clear();
		pobox = properties[80];
		extension = "";
		street = properties[22];
		city = properties[25];
		region = properties[26];
		postCode = properties[27];
		country = properties[28];
		propValueList.add(pobox);
		propValueList.add(extension);
		propValueList.add(street);
		propValueList.add(city);
		propValueList.add(region);
		propValueList.add(postCode);
		propValueList.add(country);
		entry.addPostal(3, propValueList, null, false);
	}

	private static void constructEmailData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//E-mail Addresss
		String emailAddress = properties[57];
		// The e-mail columns sit three apart (57, 60, 63). The first address gets type 2 and the
		// second type 1.
		entry.addEmail(2, emailAddress, null, false);
		
		//E-mail 2 Address
		String email2Address = properties[60];
		entry.addEmail(1, email2Address, null, false);
		
		//E-mail 3 Address
		String email3Address = properties[63];
		entry.addEmail(3, email3Address, null, false);
	}

	private static void constructNoteData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//Notes
		String nodes = properties[77];
		entry.addNote(nodes);
	}

	private static void constructWebsiteData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//web page
		String home = properties[91];
		entry.addWebsite(home);
	}
	
	/**
	 * Overwrites the elements of the given array rather than returning a new one.
	 */
	private static void trimProperties(String[] properties){
		for(int i = 0; i < properties.length; i++){
			if(properties[i] != null){
				properties[i] = properties[i].trim();
			}
		}
	}
}
