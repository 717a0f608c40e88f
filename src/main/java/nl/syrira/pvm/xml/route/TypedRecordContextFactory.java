/*
 * Wraps another record-context factory and stamps a fixed type on every context it produces.
 * createRecordContext asks the delegate for a fresh context, then passes it through changeType,
 * which subclasses can override to alter the typing.
 */
package nl.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.syrira.pvm.xml.std.DefaultPseudonimizationRecordContext;

public class TypedRecordContextFactory implements PseudonimizationRecordContextFactory {
	
	/**
	 * Stays null until setType is called, and changeType then calls setType(null) on each context.
	 */
	private String type=null;
	
	/**
	 * Default delegate: each call returns a new DefaultPseudonimizationRecordContext.
	 * setRecordContextFactory replaces it.
	 */
	protected PseudonimizationRecordContextFactory recordContextFactory=new PseudonimizationRecordContextFactory() {
		public PseudonimizationRecordContext createRecordContext() {
			return new DefaultPseudonimizationRecordContext();
		}
	};
	
	protected PseudonimizationRecordContext changeType(PseudonimizationRecordContext ctx,String type){
		ctx.setType(type);
		return ctx;
	}
	
	public PseudonimizationRecordContext createRecordContext() {
		PseudonimizationRecordContext ctx=recordContextFactory.createRecordContext();
		return changeType(ctx, type);
	}

	public void setRecordContextFactory(PseudonimizationRecordContextFactory recordContextFactory) {
		this.recordContextFactory = recordContextFactory;
	}

	public void setType(String type) {
		this.type = type;
	}

}
