/*
 * Builds an in-memory catalog that holds one card per interface type. Each card is named by the
 * type and has IConnectionKit as its type. The card's getter hands back an InterfaceKit, which
 * pairs the start-side and end-side point classes.
 */
package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.IConnectionKit;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.util.CatalogCard;

/** The parts library: the interface types that components use. */
public class ConanUtils {

	/** A new library holding the clock, reset, conduit, avalon, avalon_tristate and interrupt interface types, and no components. */
	public static ConanLibrarian createSopcPartsLibrary() {
		ConanLibrarian library = new ConanLibrarian();
		addKit(library, new InterfaceKit("clock", InterfacePoint.ClockSource.class, InterfacePoint.ClockSink.class), "clock");
		addKit(library, new InterfaceKit("reset", InterfacePoint.ResetSource.class, InterfacePoint.ResetSink.class), "reset");
		addKit(library, new InterfaceKit("conduit", InterfacePoint.ConduitStart.class, InterfacePoint.ConduitEnd.class), "conduit");
		addKit(library, new InterfaceKit("avalon", InterfacePoint.AvalonMaster.class, InterfacePoint.AvalonSlave.class), "avalon");
		addKit(library, new InterfaceKit("avalon_tristate", InterfacePoint.AvalonTristateMaster.class, InterfacePoint.AvalonTristateSlave.class), "avalon_tristate");
		// For interrupts the receiver is the start side and the sender is the end side, in line
		// with the start flags that those classes pass.
		addKit(library, new InterfaceKit("interrupt", InterfacePoint.InterruptReceiver.class, InterfacePoint.InterruptSender.class), "interrupt");
		return library;
	}

	/**
	 * The card name comes from the type argument, so it matches the kit's own type only because
	 * callers pass the same string. The getter returns the same kit instance on every call and
	 * null for any other requested class.
	 */
	private static void addKit(ConanLibrarian library, final IConnectionKit kit, String type) {
		CatalogCard card = CatalogCard.create();
		card.setName(type);
		card.setType(IConnectionKit.class);
		card.setObjectGetter(new CatalogCard.IObjectGetter() {
			public <T> T getObject(Class<T> kind, IMessageLogger logger) {
				return kind == IConnectionKit.class ? kind.cast(kit) : null;
			}
		});
		library.addCard(card);
	}
}
