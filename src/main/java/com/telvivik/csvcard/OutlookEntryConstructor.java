/*
 * Fills a CSVEntry from one parsed CSV row whose columns sit at fixed positions, reading each
 * value by a hard-coded index. construct is the single entry point and runs seven helpers in a
 * fixed order: name, organization, phones, postal addresses, e-mail, note and website. Each helper
 * fetches the row with field.getDatas(), trims it through trimProperties, and then passes chosen
 * columns to an entry method, tagged with Android ContactsContract type constants. The helpers
 * share no state apart from the entry they fill and the field they read.
 */
package com.telvivik.csvcard;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.List;

public class OutlookEntryConstructor {
	/**
	 * The row must hold at least 92 values, because the website step reads index 91; a shorter
	 * array makes that step throw ArrayIndexOutOfBoundsException after the earlier steps have
	 * already changed the entry.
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

	/**
	 * Columns 0 to 4 go to setName in order: prefix, first, middle, last and suffix.
	 */
	private static void constructNameData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		// Trimming first keeps padding spaces in CSV cells out of the stored values, and null
		// cells are left as null.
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

		// Columns 5 to 7 always become one work organization, even when all three are empty; the
		// null and true arguments are passed as they stand.
		entry.addNewOrganization(company, department, jobTitle, null, Organization.TYPE_WORK, true);
	}

	/**
	 * Reads columns 30 to 43 and 45 to 47, adding each value with its own Phone type. Both
	 * business columns (31, 32) map to TYPE_WORK and both home columns (37, 38) to TYPE_HOME, so
	 * one row can give two numbers of the same type.
	 */
	private static void constructPhoneData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//<phone_number>
		//Business fax
		String businessFax = properties[30];
		entry.addPhone(Phone.TYPE_FAX_WORK, businessFax, null, false);
		
		//Business phone
		String businessPhone = properties[31];
		entry.addPhone(Phone.TYPE_WORK, businessPhone, null, false);
		
		//Business phone 2
		String businessPhone2 = properties[32];
		entry.addPhone(Phone.TYPE_WORK, businessPhone2, null, false);
		
		//--end business's phone
		
		//callback phone
		String callBack = properties[33];
		entry.addPhone(Phone.TYPE_CALLBACK, callBack, null, false);
		
		//car phone
		String car = properties[34];
		entry.addPhone(Phone.TYPE_CAR, car, null, false);
		
		//company phone
		String companyMain = properties[35];
		// Company phone and pager are the only numbers passed true as the last argument.
		entry.addPhone(Phone.TYPE_COMPANY_MAIN, companyMain, null, true);
		
		//--begin home's phone
		//Home fax
		String homeFax = properties[36];
		entry.addPhone(Phone.TYPE_FAX_HOME, homeFax, null, false);
		
		//Home phone
		String homePhone = properties[37];
		entry.addPhone(Phone.TYPE_HOME, homePhone, null, false);
		
		//Home phone 2
		String homePhone2 = properties[38];
		entry.addPhone(Phone.TYPE_HOME, homePhone2, null, false);
		
		//--end home's phone
		
		//ISDN phone number
		String isdn = properties[39];
		entry.addPhone(Phone.TYPE_ISDN, isdn, null, false);
		
		//Mobile phone
		String mobilePhone = properties[40];
		entry.addPhone(Phone.TYPE_MOBILE, mobilePhone, null, false);
		
		//other fax
		String otherFax = properties[41];
		entry.addPhone(Phone.TYPE_OTHER_FAX, otherFax, null, false);
		
		//other phone
		String other = properties[42];
		entry.addPhone(Phone.TYPE_OTHER, other, null, false);
		
		//pager
		String pager = properties[43];
		// Like company main above, the pager is passed true as the last argument.
		entry.addPhone(Phone.TYPE_PAGER, pager, null, true);
		//--end <phone_number>
		
		
		//radio phone
		String radio = properties[45];
		entry.addPhone(Phone.TYPE_RADIO, radio, null, false);
		
		//TTY phone
		String ttyPhone = properties[46];
		entry.addPhone(Phone.TYPE_TTY_TDD, ttyPhone, null, false);
		
		//telex phone
		String telex = properties[47];
		entry.addPhone(Phone.TYPE_TELEX, telex, null, false);
	}

	/**
	 * Builds three addresses from three column groups. Each list holds seven values in a fixed
	 * order: PO box, extension, street, city, region, post code and country. For example, the work
	 * address reads column 53, then columns 8, 11, 12, 13 and 14.
	 */
	private static void constructPostalData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//Business
		String pobox = properties[53];
		// The row supplies no extension column, so this slot is always an empty string.
		String extension = "";
		String street = properties[8];
		String city = properties[11];
		String region = properties[12];
		String postCode = properties[13];
		String country = properties[14];
		
		List<String> propValueList = new ArrayList<String>();
		propValueList.add(pobox);
		propValueList.add(extension);
		propValueList.add(street);
		propValueList.add(city);
		propValueList.add(region);
		propValueList.add(postCode);
		propValueList.add(country);
		entry.addPostal(StructuredPostal.TYPE_WORK, propValueList, null, false);
		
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
		entry.addPostal(StructuredPostal.TYPE_HOME, propValueList, null, false);
		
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
		entry.addPostal(StructuredPostal.TYPE_OTHER, propValueList, null, false);
	}

	private static void constructEmailData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//E-mail Addresss
		String emailAddress = properties[57];
		// The e-mail columns sit three apart (57, 60, 63). The first address is a work address and
		// the second a home one.
		entry.addEmail(Email.TYPE_WORK, emailAddress, null, false);
		
		//E-mail 2 Address
		String email2Address = properties[60];
		entry.addEmail(Email.TYPE_HOME, email2Address, null, false);
		
		//E-mail 3 Address
		String email3Address = properties[63];
		// The third address, at column 63, is tagged as other.
		entry.addEmail(Email.TYPE_OTHER, email3Address, null, false);
	}

	private static void constructNoteData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//Notes
		String notes = properties[77];
		// The note comes from column 77 alone.
		entry.addNote(notes);
	}

	private static void constructWebsiteData(CSVEntry entry, CSVField field) {
		String[] properties = field.getDatas();
		
		trimProperties(properties);
		
		//web page
		String webPage = properties[91];
		// Column 91 is the highest index read anywhere in this class.
		entry.addWebsite(webPage);
	}
	
	/**
	 * Trims in place by writing each result back into the array it is given, and skips null slots
	 * so that trim() is never called on null.
	 */
	private static void trimProperties(String[] properties){
		for(int i = 0; i < properties.length; i++){
			if(properties[i] != null){
				properties[i] = properties[i].trim();
			}
		}
	}
}
