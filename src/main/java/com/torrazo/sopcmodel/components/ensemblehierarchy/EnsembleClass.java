/*
 * Serves as the element class for nested-ensemble modules by holding a prototype Ensemble, and
 * stores its catalog metadata (display name, categories, description, version, authorship) on that
 * ensemble's catalog card rather than in fields of its own. Getters read straight from the card.
 * Each setter copies the current card with CatalogCard.create, changes the copy, and installs it
 * with setCatalogCardContents. An inner Editable object, returned by getExtension for
 * IEditableElementClass, lets editors reach the prototype ensemble.
 */
package com.torrazo.sopcmodel.components.ensemblehierarchy;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.extensions.IEditableElementClass;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An instance of this class is the prototype Nested Ensemble element.
 * <p/>&nbsp;<p/>
 * It is a bean element class.
 */
public class EnsembleClass extends BeanElementClass<EnsembleInstance>
      implements IElementClass<EnsembleInstance>
{
   
   /**
    * Prototype that instances clone; its catalog card is the only storage behind every metadata
    * getter and setter in this class.
    */
   private Ensemble ensemble = Ensemble.create();
   
   /**
    * Created once in the constructor and handed out for every IEditableElementClass lookup.
    */
   private Editable editable;
   
   private EnsembleClass(
         Class<? extends EnsembleInstance> k,
         ILibrarian library
   )
   {
      super((Class) k, library);
      // The card must be installed before the setDisplayName call below, because setDisplayName
      // starts by copying the ensemble's existing card.
      ensemble.setCatalogCardContents(CatalogCard.create());
      ensemble.setName("prototype");
      setDisplayName("Nested Ensemble");
      editable = new Editable();
   }
   
   static EnsembleClass create(String name)
   {
      // Creates the class with a null librarian, so getLibrarian on the result, as used by
      // instances for file sets, has no librarian to return.
      return create(name, null);
   }
   
   public static EnsembleClass create(String name, ILibrarian library)
   {
      EnsembleClass result = new EnsembleClass(EnsembleInstance.class, library);
      result.setName(name);
      return result;
   }
   
   public synchronized Ensemble getEnsemble()
   {
      return ensemble;
   }
   
   public synchronized void setEnsemble(Ensemble ensemble)
   {
      // After replacement, every metadata getter reads the new ensemble's card; the old display
      // name, categories and other values are not carried over.
      this.ensemble = ensemble;
   }

   public synchronized boolean hasExtension(Class klazz)
   {
      // When the base class does not report the type, this falls back to getExtension, so
      // IEditableElementClass counts as supported.
      boolean result = super.hasExtension(klazz);
      if (!result)
      {
         Object o = getExtension(klazz);
         result = o != null;
      }
      return result;
   }
   
   public synchronized <E> E getExtension(Class<E> klazz)
   {
      E result = null;
      
      // Editable ensemble class
      if (klazz == IEditableElementClass.class)
      {
         // Returns the same Editable each time, not a new wrapper.
         result = (E) editable;
      }
      
      if (result == null)
      {
         result = super.getExtension(klazz);
      }

      return result;
   }
   
   /**
    * Extension of EnsembleClass providing editing support.
    */
   private class Editable implements IEditableElementClass
   {

      public synchronized boolean displayAsUpgrade()
      {
         return false;
      }
      
      public synchronized File getClassFile()
      {
         // Prototype ensembles here have no backing class file.
         return null;
      }
      
      public synchronized <O> O getObject(Class<O> k)
      {
         // Only Ensemble is served. It goes through the outer getEnsemble, so after setEnsemble it
         // yields the replacement.
         if (k == Ensemble.class)
         {
            Ensemble ensemble = getEnsemble();
            return (O) ensemble;
         }
         
         // else
         return null;
      }
   }
   
   @Override
   public String getDisplayName()
   {
      return ensemble.getCatalogCard().getDisplayName();
   }
   
   @Override
   public void setDisplayName(String displayName)
   {
      // Copy, modify, install: the copy is edited and then set as the card contents, and later
      // setters follow the same steps.
      CatalogCard card = CatalogCard.create(ensemble.getCatalogCard());
      card.setDisplayName(displayName);
      ensemble.setCatalogCardContents(card);
   }
   
   public Collection<String> getCategories()
   {
      return ensemble.getCatalogCard().getCategories();
   }

   /**
    * For now, just an easy access to the first Category
    */
   @Override
   public String getCategory()
   {
      String result;
      Collection<String> collection = ensemble.getCatalogCard().getCategories();
      if (collection.size() > 0)
      {
         // Picks whatever element the collection's iteration order puts first, so categories [A,
         // B] give A. An empty collection gives null.
         result = collection.toArray(new String[0])[0];
      }
      else
      {
         result = null; 
      }
      return result;
   }
   
   @Override
   public void setCategories(List<String> categories)
   {
      CatalogCard card = CatalogCard.create(ensemble.getCatalogCard());
      card.setCategories(categories);
      ensemble.setCatalogCardContents(card);
   }
   
   public void setCategory(String category)
   {
      CatalogCard card = CatalogCard.create(ensemble.getCatalogCard());
      // Replaces all existing categories with this single one.
      card.setCategories(new String[] { category });
      ensemble.setCatalogCardContents(card);
   }
   
   @Override
   public void addCategory(String s)
   {
      CatalogCard card = CatalogCard.create(ensemble.getCatalogCard());
      Collection<String> cats = card.getCategories();
      // Copies into an ArrayList so the add does not depend on the returned collection being
      // modifiable. Duplicates are not filtered, so adding A to [A] gives [A, A].
      cats = new ArrayList<String>(cats);
      cats.add(s);
      card.setCategories(cats);
      ensemble.setCatalogCardContents(card);
   }
   
   @Override
   public String getDescription()
   {
      return ensemble.getCatalogCard().getDescription();
   }
   
   @Override
   public void setDescription(String description)
   {
      CatalogCard card = CatalogCard.create(ensemble.getCatalogCard());
      card.setDescription(description);
      ensemble.setCatalogCardContents(card);
   }
   
   @Override
   public IVersion getVersion()
   {
      return ensemble.getCatalogCard().getVersion();
   }
   
   @Override
   public void setVersion(Version version)
   {
      CatalogCard card = CatalogCard.create(ensemble.getCatalogCard());
      card.setVersion(version);
      ensemble.setCatalogCardContents(card);
   }

   @Override
   public String getAuthorship()
   {
      return ensemble.getCatalogCard().getTag(ECatalogCardTag.AUTHORSHIP);
   }
   
   @Override
   public void setAuthorship(String authorship)
   {
      CatalogCard card = CatalogCard.create(ensemble.getCatalogCard());
      // Edits the tag map of the copied card directly; the change only takes effect once the copy
      // is installed on the next line.
      card.getTags().put(ECatalogCardTag.AUTHORSHIP, authorship);
      ensemble.setCatalogCardContents(card);
   }
   
}
