/*
 * Parses magnetic-stripe track text into public string fields. parseTrack1, parseTrack2,
 * parseTrack2Short and parseLooseTrack each decode a byte buffer into a String and match it
 * against regular expressions, storing the account number or a token string in accountNumber.
 * parseTrack1 also passes the cardholder name to parseName, which dispatches to parseSlashName or
 * parseCaretName. Those write lastName, title, middleInitial and suffix. Title, middle initial and
 * suffix are appended to rather than reset, so parsing twice with one instance concatenates the
 * results. Each boolean method returns false on a null buffer or when no pattern fits.
 */
package app.tlv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackParser {
    public String suffix;
    public String lastName;
    public String title;
    public String middleInitial;
    /**
     * Holds the matched PAN from the track methods, or the joined tokens from parseLooseTrack.
     */
    public String accountNumber;
    /**
     * Starting every field as an empty string lets the parsers append with + without producing the
     * text "null".
     */
    public TrackParser()
   {
        suffix="";
        lastName="";
        title="";
        middleInitial="";
       accountNumber="";
   }
   
   /**
    * Chooses the parser by whether any '/' occurs: "SMITH MR/JOHN Q.JR" goes to parseSlashName,
    * and "JOHN Q SMITH MR" goes to parseCaretName. Null or empty input leaves every field
    * unchanged.
    */
   public final void parseName(String sourceName)//Cardholder Name Parsing
   {
//Names come either as LAST TITLE/FIRST M.SUFFIX or as FIRST M LAST TITLE
	   if(sourceName==null||sourceName.length()==0)
		   return;
	    
// Any value other than '/' selects the caret path; the loop switches it on the first slash it
// finds.
int cardNameFormat=32,i;
	   for(i=0;i<sourceName.length();i++)
	   {
		   if(sourceName.charAt(i)=='/')
		   {
			  cardNameFormat='/';
			   break;
		   }
	   }
	   try{
		if(cardNameFormat=='/')
		parseSlashName(sourceName);
		else
		parseCaretName(sourceName);
		}
	   catch(IndexOutOfBoundsException e)
	   {
		 
		// An IndexOutOfBoundsException from either helper is only logged, and the fields keep
		// whatever the helper appended before the throw.
		System.err.println("warning: name parse get fail");   
	   }
	   return;
	   
   }
   
   /**
    * Does no digit or length check on the result. The text after the first run of '/' or '^' is
    * split again on runs of '/' or '$', and each piece is added with a trailing space. For
    * example, "AAAAAAAAAAAAAAAAAAAA^X$Y^Z" yields accountNumber "X Y ".
    */
   public boolean parseLooseTrack(byte [] msrBuff)
   {
     if(msrBuff==null)
		   return false;
     
           // new String(byte[]) decodes with the platform default charset.
           String msrData=new String(msrBuff);
           String regexTerminator="[/^]+";
           String regexEndTerminator="[/$]+";
           // A buffer under 20 chars is rejected before accountNumber is touched, so the field
           // keeps its earlier value. A buffer with no separator clears it to empty and then
           // returns false.
           if(msrData.length()<20)
		   return false;
           accountNumber=new String("");;
           String []splittedAccount=Pattern.compile(regexTerminator).split(msrData);
           
           // Index 1 is the text after the first run of '/' or '^'; input with no such separator
           // has only index 0 and is rejected.
           if(splittedAccount.length<2)
		   return false;
           String []splittedName=Pattern.compile(regexEndTerminator).split(splittedAccount[1]);
           for(String token:splittedName)
           {
               accountNumber=accountNumber+token;
               accountNumber=accountNumber+" ";
           }
          return true;
   }
   /**
    * Expects an optional ';', then a PAN of 1 to 19 digits or '*', then '=', four chars of [0-9*],
    * eight chars of anything, the rest, and finally '?'. The pattern without '?' is tried only
    * when this one fails. For example, ";1234567890123456=11112222333344445?" gives PAN
    * 1234567890123456, then 1111, 22223333 and 44445. Only accountNumber is written.
    */
   public boolean parseTrack2(byte []msrBuff)
   {
        if(msrBuff==null)
		   return false;
           String msrData=new String(msrBuff);
		   if(msrData.length()<20)
		   return false;

           // find() searches anywhere in the buffer, so leading bytes are skipped. The greedy (.*)
           // runs up to the last '?' in the buffer.
           String regex=";?([0-9\\*]{1,19})=([0-9\\*]{4})(.{8})(.*)\\?";
           String regexEndSentinelMissing="([0-9\\*]{1,19})=([0-9\\*]{4})(.{8})(.*)";
		   Pattern p = Pattern.compile(regex);
           Pattern q = Pattern.compile(regexEndSentinelMissing);
           Matcher m = p.matcher(msrData);
           Matcher n = q.matcher(msrData);
           if(m.find())//track2 with end sentinel
		   {
                // groupCount() is 4 here, so data holds the groups in order at indices 0 to 3.
                String []data=new String[m.groupCount()];
                for(int i=1;i<=m.groupCount();i++)
			   {
                    data[i-1]=m.group(i);
				   
			   }
			   
			   // The regex allows PANs of 1 to 19 chars, so those under 12 are rejected here
			   // before accountNumber is set. The floor of 12 also keeps substring(6) and the
			   // length-4 arrays below non-negative.
			   if(data[0].length()<12||data[0].length()>19)
			        return false;
			   byte []trackByte;
			   String panNumber=data[0];
			   accountNumber=panNumber;
			   String expirationDate=data[1];
			   String cardNumber=panNumber.substring(6,panNumber.length());
			   // mask everything but the last four characters
                if(data[3].length()>0&&cardNumber.length()>12)
			    {
				   String cardData=new StringBuilder(cardNumber).append(data[3]).toString();
				   int publicDataLength=	cardData.length();
                   trackByte=new byte[publicDataLength-4];
				   for(int i=0;i<publicDataLength-4;i++)
					trackByte[i]='*';
				   String cardNumberMaskDataAppend=new String(trackByte);
                   cardData=new StringBuilder(cardNumberMaskDataAppend).append(cardData.substring(publicDataLength-4,publicDataLength)).toString();
                            
						    }
						    else
						    {
						   trackByte=new byte[cardNumber.length()-4];
						   for(int i=0;i<cardNumber.length()-4;i++)
										trackByte[i]='*';
					       cardNumber=new StringBuilder(new String(trackByte)).append(cardNumber.substring(cardNumber.length()-4,cardNumber.length())).toString();
					       }
					return true;
		   }
		   else if(n.find())
		   {
				// Repeats the steps above for a buffer with no '?'. This pattern has no ';', but
				// find() simply starts the match at the first digit after it.
				String []data=new String[n.groupCount()];
                for(int i=1;i<=n.groupCount();i++)
			   {
                    data[i-1]=n.group(i);
				   
			   }
			   
			   if(data[0].length()<12||data[0].length()>19)
			        return false;
			   byte []trackByte;
			   String panNumber=data[0];
			   accountNumber=panNumber;
			   String expirationDate=data[1];
			   String cardNumber=panNumber.substring(6,panNumber.length());
			   // mask everything but the last four characters
                if(data[3].length()>0&&cardNumber.length()>12)
			    {
				   String cardData=new StringBuilder(cardNumber).append(data[3]).toString();
				   int publicDataLength=	cardData.length();
                   trackByte=new byte[publicDataLength-4];
				   for(int i=0;i<publicDataLength-4;i++)
					trackByte[i]='*';
				   String cardNumberMaskDataAppend=new String(trackByte);
                   cardData=new StringBuilder(cardNumberMaskDataAppend).append(cardData.substring(publicDataLength-4,publicDataLength)).toString();
                            
						    }
						    else
						    {
						   trackByte=new byte[cardNumber.length()-4];
						   for(int i=0;i<cardNumber.length()-4;i++)
										trackByte[i]='*';
					       cardNumber=new StringBuilder(new String(trackByte)).append(cardNumber.substring(cardNumber.length()-4,cardNumber.length())).toString();
					       }
					return true;
		   }
		   else 
		    return false;
   }
 /**
  * Reads LAST TITLE/FIRST M.SUFFIX. For "SMITH MR/JOHN Q.JR" it appends SMITH to lastName, MR to
  * title, JR to suffix and Q to middleInitial. Everything after the first '/' goes into the local
  * firstName.
  */
 public final void   parseSlashName(String msrData)
{
		
		int index=0;
		String lastName="";
        String middleName="";
		String firstName="";
		
		for(index=0;index<msrData.length();index++)
		{
		   // Stepping past the slash before the break makes the second loop start after it; any
		   // later '/' chars land in firstName.
		   if(msrData.charAt(index)=='/')
		   {
			   index++;
			   break;
		   }
		  lastName=lastName+msrData.charAt(index);
		   }
		  for(;index<msrData.length();index++)
       {
         firstName=firstName+msrData.charAt(index);
       }
		
		lastName=lastName.trim();
		   int lastNameLength=0;
		   // Scans back to the last space. In "SMITH MR" it stops at 5 and steps to 6, the title
		   // start. With no space the loop ends at -1, which fails the test below.
		   for(lastNameLength=lastName.length()-1;lastNameLength>=0;lastNameLength--)
		   {
			  if(lastName.charAt(lastNameLength)==' ')
			  {
                  lastNameLength++;
				  break;
			  }
			   }
		// The test admits a last word of up to three chars. For MR, 8-1-6 = 1, so title gets "MR"
		// and only the first six chars go to lastName.
		if(lastNameLength > 0&&lastName.length()-1-lastNameLength<=2) //situation: title is present
		   {	
				int counter=lastNameLength;
				for(;counter<lastName.length();counter++)
					title=title+lastName.charAt(counter);
			   }
			   else
			   {
				 lastNameLength=lastName.length();
				  }
                        int tokenCounter=0;
						
						for(tokenCounter=0;tokenCounter<lastNameLength;tokenCounter++)
						 this.lastName=this.lastName+lastName.charAt(tokenCounter);
						 // The trim drops the space that separated the surname from the title.
						 this.lastName=this.lastName.trim();
						
					     int middleNameEndIndex=firstName.length()-1;
						 boolean isSuffixPresent=false;
                         tokenCounter=firstName.length()-1;
						 // The last '.' splits off the suffix. In "JOHN Q.JR" it sits at 6, so
						 // suffix gets "JR" and firstName becomes "JOHN Q". A '.' at index 0 is
						 // not taken as a suffix marker.
						 while(tokenCounter>=0)
						 {
                             if(firstName.charAt(tokenCounter)=='.')
							 {
                                  isSuffixPresent=true;
								  middleNameEndIndex=tokenCounter;
								  break;
							 }
                           tokenCounter--;
								 }
						 if(isSuffixPresent&&middleNameEndIndex>0)
						 {
							 for(tokenCounter=middleNameEndIndex+1;tokenCounter<firstName.length();tokenCounter++)
										suffix=suffix+firstName.charAt(tokenCounter);
							 firstName=firstName.substring(0,middleNameEndIndex);
						 }
	                     tokenCounter=firstName.length()-1;
						 middleNameEndIndex=-1;
						 // The last space marks the middle name. In "JOHN Q" it is at 4, and
						 // middleInitial gets only the first char after it, 'Q'. A space at index
						 // 0 or at the very end is ignored.
						 while(tokenCounter>=0)
						 {
                             if(firstName.charAt(tokenCounter)==' ')
							 {
                                  middleNameEndIndex=tokenCounter;
								  break;
							 }
                           tokenCounter--;
								 }
						 if(middleNameEndIndex>0&&firstName.length()-1-middleNameEndIndex>0)
						 {
                                   middleName=middleName+firstName.charAt(middleNameEndIndex+1);
								   middleInitial=middleInitial+middleName;
							firstName=firstName.substring(0,middleNameEndIndex);
						 }
                           firstName=firstName.trim();
                           return; 							 
}
 /**
  * Reads FIRST M LAST TITLE from the end. For "JOHN Q SMITH MR" it appends MR to title, assigns
  * SMITH to lastName, and appends Q to middleInitial. The local accountNumber shadows the field,
  * so the field is not changed here.
  */
 public final void parseCaretName(String msrData)
 {
	 String accountNumber;
		int tokenCounter=0,subtokenCounter=0;
                accountNumber=msrData.trim();
                    int middleInitialFound=0;
					 tokenCounter=accountNumber.length()-1;
					 // middleInitialFound becomes the start of the last word (13 in the example)
					 // and stays 0 when the name has no space.
					 while(tokenCounter>=0)
					 {
						 
						 if(accountNumber.charAt(tokenCounter)==' ')
						 {
							 middleInitialFound=tokenCounter+1;
							  break;
						 }
						 tokenCounter--;
						 
					 }

				  int tokenNameEnd=0; 
                        // A last word of at most two chars is taken as title, e.g. 15-13 = 2;
                        // parseSlashName allows three. tokenNameEnd then points at the space
                        // before it, which leaves "JOHN Q SMITH".
                        if(middleInitialFound>0&&(accountNumber.length()-middleInitialFound)<=2)
						 {
                           
                              
                                 for(subtokenCounter=middleInitialFound;subtokenCounter<accountNumber.length();subtokenCounter++)
                                                         title=title+accountNumber.charAt(subtokenCounter);
							tokenNameEnd=middleInitialFound-1;   
                                     }
									 else
									 {
										tokenNameEnd=accountNumber.length(); 
										  }
						accountNumber=accountNumber.substring(0,tokenNameEnd);
							   
						tokenCounter=0;
						int middleIndex=0;
                        // middleIndex ends at the start of the last remaining word (7, SMITH). A
                        // one-word name leaves it at 0, so lastName is not set.
                        while (tokenCounter<tokenNameEnd)
						{
                        if(accountNumber.charAt(tokenCounter)==' ')
						{
                           middleIndex=tokenCounter+1; //start of the last word
						   }
							tokenCounter++;
							}	
                     if(middleIndex>0) //last word is the last name
					 {
                       lastName=accountNumber.substring(middleIndex);
					   lastName=lastName.trim();
                      accountNumber=accountNumber.substring(0,middleIndex);
					  
					 }
                      // After trimming, "JOHN Q" has length 6. The backward scan stops on the
                      // space at 4 and steps to 5. The loop never tests index 0, so a name with no
                      // inner space ends with tokenCounter at 0.
                      tokenNameEnd=accountNumber.trim().length(); 
				  accountNumber=accountNumber.trim();
				  tokenCounter=tokenNameEnd-1;
				  while(tokenCounter>0)
				  {
                             if(accountNumber.charAt(tokenCounter)==' ') //not head since tokencounter!=0
							 {
                                tokenCounter++;
							    break;
							 }
							 tokenCounter--;
					   }
				  int nameSegment=tokenCounter;
				 // A final word of exactly one char becomes the middle initial, as 6-5 = 1 gives
				 // 'Q'. The remaining local text is not stored.
				 if(tokenNameEnd-nameSegment==1)
				 {
                         middleInitial=middleInitial+accountNumber.charAt(nameSegment);
						 accountNumber=accountNumber.substring(0,nameSegment);
						 accountNumber=accountNumber.trim();
				 }
					accountNumber=accountNumber.trim();
 }
 /**
  * Expects an optional '%', the format char 'B' or '*', the PAN, '^', a name of 2 to 26 chars,
  * '^', four chars of [0-9*], three more chars, the rest, and '?'. It falls back to the pattern
  * without '?'. For example, "%B1234567890123456^SMITH MR/JOHN Q.JR^1111222333?" gives that PAN
  * and passes SMITH MR/JOHN Q.JR to parseName. Unlike the track 2 methods, it has no 20-char
  * minimum.
  */
 public boolean   parseTrack1(byte []msrBuff)
{
     if(msrBuff==null)
		   return false;
           String msrData=new String(msrBuff);
           String regexP="%?[B\\*]([0-9\\*]{1,19})\\^(.{2,26})\\^([0-9\\*]{4})(.{3})(.*)\\?";
           String regexEndSentinelMissing="[B\\*]([0-9\\*]{1,19})\\^(.{2,26})\\^([0-9\\*]{4})(.{3})(.*)";
		   Pattern p = Pattern.compile(regexP);
           Pattern q = Pattern.compile(regexEndSentinelMissing);
           Matcher m = p.matcher(msrData);
           Matcher n = q.matcher(msrData);
           if(m.find())//track1 with end sentinel
		   {
				// Expects the format code at index 1, behind a one-char start sentinel, or at index 0
				// without one; a match found later in the buffer is rejected.
				if(msrData.charAt(1)!='*'&&msrData.charAt(1)!='B'&&msrData.charAt(0)!='*'&&msrData.charAt(0)!='B')
				return false;	
                String []data=new String[m.groupCount()];
                for(int i=1;i<=m.groupCount();i++)
			   {
                    data[i-1]=m.group(i);
			   }
			   
			   // The 12-to-19 check runs before any field is set, so a rejected PAN leaves the
			   // name fields untouched as well.
			   if(data[0].length()<12||data[0].length()>19)
			        return false;
			   String panNumber=data[0];
			   accountNumber=panNumber;
				// parseName appends to the name fields and swallows its own index errors, so a
				// true return does not prove a name was parsed.
				parseName(data[1]);
			   String expirationDate=data[2];
			   String serviceCode=data[3];
			   String firstSix=accountNumber.substring(0,6);
			   String lastFour=accountNumber.substring(accountNumber.length()-4,accountNumber.length());
			   String discretionaryData=data[4];
			   return true;
		   }
		   else if(n.find())//track1 without end sentinel
		   {
                 // The format code must be the first char, or follow a one-char start sentinel.
                 if(msrData.charAt(0)!='*'&&msrData.charAt(0)!='B'&&msrData.charAt(1)!='*'&&msrData.charAt(1)!='B')
				 return false;
				String []data=new String[n.groupCount()];
                for(int i=1;i<=n.groupCount();i++)
			   {
                    data[i-1]=n.group(i);
				   
			   }
			    if(data[0].length()<12||data[0].length()>19)
			        return false;
			   String panNumber=data[0];
			   String expirationDate=data[2];
                accountNumber=panNumber;
				parseName(data[1]);
			   String serviceCode=data[3];
			   String firstSix=accountNumber.substring(0,6);
			   String lastFour=accountNumber.substring(accountNumber.length()-4,accountNumber.length());
			   String discretionaryData=data[4];
                               				   
			   return true;
		   }
		   else 
		        return false;
					
}

/**
 * Works like parseTrack2, but three chars follow the four-char group instead of eight, and no
 * masking is done. For example, ";1234567890123456=1111222?" matches here with groups 1111, 222
 * and an empty rest, while parseTrack2 returns false for it.
 */
public boolean parseTrack2Short(byte []msrBuff)
{
  if(msrBuff==null)
		   return false;
           String msrData=new String(msrBuff);
		   if(msrData.length()<20)
		   return false;

           String regex=";?([0-9\\*]{1,19})=([0-9\\*]{4})(.{3})(.*)\\?";
           String regexEndSentinelMissing="([0-9\\*]{1,19})=([0-9\\*]{4})(.{3})(.*)";
		   Pattern p = Pattern.compile(regex);
           Pattern q = Pattern.compile(regexEndSentinelMissing);
           Matcher m = p.matcher(msrData);
           Matcher n = q.matcher(msrData);
           if(m.find())//track2 with end sentinel
		   {
                String []data=new String[m.groupCount()];
                for(int i=1;i<=m.groupCount();i++)
			   {
                    data[i-1]=m.group(i);
				   
			   }
			   
			   if(data[0].length()<12||data[0].length()>19)
			        return false;
			   String panNumber=data[0];
			   accountNumber=panNumber;
			   String firstSix=accountNumber.substring(0,6);
			   String lastFour=accountNumber.substring(accountNumber.length()-4,accountNumber.length());
			   String expirationDate=data[1];
			   String serviceCode=data[2];
			   String discretionaryData=data[3];
			   return true;
		   }
		   else if(n.find())
		   {
				String []data=new String[n.groupCount()];
                for(int i=1;i<=n.groupCount();i++)
			   {
                    data[i-1]=n.group(i);
				   
			   }
			   
			   // This PAN check precedes the assignment, so a rejected match keeps the earlier
			   // accountNumber.
			   if(data[0].length()<12||data[0].length()>19)
			        return false;
			   String panNumber=data[0];
			   accountNumber=panNumber;
			   String firstSix=accountNumber.substring(0,6);
			   String lastFour=accountNumber.substring(accountNumber.length()-4,accountNumber.length());
			   String expirationDate=data[1];
			   String serviceCode=data[2];
			   String discretionaryData=data[3];
					 
					return true;
		   }
		   else 
		    return false;
}


}
