/*
 * Builds catalog cards for component description files by handing each file's absolute path to
 * LiveModuleTclInterpreter along with the stored librarian and the logger. analyseFile wraps the
 * outcome in a list of zero or one card. A card is dropped when the interpreter returns none or
 * when the card's name is blank. The librarian is read at each analysis, so setLibrarian must run
 * before analyseFile for the interpreter to receive it.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.extensions.ICatalogCardFactory2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * This factory creates catalog cards for components described by
 * TCL scripts.
 */
public class TclModuleFactory implements ICatalogCardFactory2
{
   ////////////////////////////////////////////////////////////////////
   //// Instance Data
   
   private ILibrarian librarian;
   
   ////////////////////////////////////////////////////////////////////
   //// Public Methods
   
   /** Set a librarian that this factory passes on when interpreting
    * TCL files.
    * @param librarian the librarian for this factory and its components
    */
   public void setLibrarian(ILibrarian librarian)
   {
      this.librarian = librarian;
   }
   
   /**
    * Analyse a file, returning a list with its catalog card, or an
    * empty list if the file does not describe a valid component.
    */
   @Override
   public List<ICatalogCard> analyseFile(File file, IMessageLogger logger)
   {
      // A null card means the file gave nothing usable, and it becomes an empty list rather than a
      // null return.
      ICatalogCard2 card = analyzeToCatalogCard(file, logger);
      if (card != null)
         return Collections.singletonList((ICatalogCard) card);
      else
         return Collections.emptyList();
   }
   
   /**
    * Examine a TCL file. If it failed to produce a card, or the card
    * has no name, null is returned. Otherwise, a new CatalogCard is
    * returned.
    */
   private ICatalogCard2 analyzeToCatalogCard(File file, IMessageLogger logger)
   {
      CatalogCard card;
      String filePath = AltFile.getAbsolutePath(file);
      
      // Extract as much information as possible
      card =
         LiveModuleTclInterpreter.tclToCatalogCard(filePath, librarian, logger); 
      
      if (card != null)
      {
         // The factory name recorded on the card is the runtime simple class name, which is
         // TclModuleFactory for this class.
         card.setFactoryName(getClass().getSimpleName());
         
         boolean good = true;
  
         // Make sure a name is present
         good &= !AltString.isBlank(card.getName());
         
         // The name is the only test applied; a card whose name is blank falls through to the null
         // return below.
         if (good)
            return card;
      }
      
      return null;
   }

   /**
    * Return a list of TCL file extensions useful to this factory. The
    * extensions are the *end* of the file name, and may include multiple
    * periods.
    */
   @Override
   public String[] getFileExtensions()
   {
      // A single suffix is offered; a name like uart_hw.tcl ends in it and uart.tcl does not.
      return new String[] {"_hw.tcl"};
   }
}
