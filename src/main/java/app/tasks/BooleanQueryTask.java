/*
 * Runs a bound query on the held database and answers whether the first column of the first row
 * holds a nonzero integer.
 */
package app.tasks;

import android.database.Cursor;

import sql.BoundQuery;

import java.util.concurrent.Callable;

public final class BooleanQueryTask implements Callable {
   public final DatabaseHolder database;
   public final BoundQuery query;

   public BooleanQueryTask(DatabaseHolder database, BoundQuery query) {
      this.database = database;
      this.query = query;
   }

   @Override
   public final Object call() {
      Cursor cursor = this.database.db.query(this.query);

      Object result;
      try {
         Boolean found;
         if (cursor.moveToFirst()) {
            // Any nonzero value counts as true, so a count of 3 yields true; a result with no rows
            // falls through to false.
            found = cursor.getInt(0) != 0;
         } else {
            found = false;
         }

         result = found;
      } finally {
         cursor.close();
      }

      return result;
   }

   @Override
   public final void finalize() {
      this.query.release();
   }
}
